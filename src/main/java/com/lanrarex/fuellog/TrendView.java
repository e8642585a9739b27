/*
 * Draws one trend row per series over a sliding window of days, with all rows sharing a date axis
 * along the bottom. The window is span days long and ends at end. Drags, arrow keys and
 * accessibility scrolls move end within firstEnd..lastEnd, and every move goes through moveTo and
 * then updateRange. updateRange slices each series's sorted points into visible, resolves the
 * picked day, rebuilds the spoken description, reports a Selection and schedules a redraw. onDraw
 * stores plotLeft and plotRight, which x() and the touch handlers reuse, so touch mapping follows
 * the most recent layout.
 */
package com.lanrarex.fuellog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class TrendView extends View {
    /**
     * Month/day labels without zero padding, under a fixed locale so axis text does not vary with
     * the device language.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d", Locale.ROOT);
    private final MainActivity app;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private final List<Series> series;
    private final Consumer<Selection> callback;
    private final int touchSlop;
    /**
     * Smallest allowed window end, so the window never starts before the first day unless the
     * history is shorter than span.
     */
    private final double firstEnd;
    private final double lastEnd;
    /**
     * Window length in days, always between 7 and 365.
     */
    private final double span;
    private List<List<Point>> visible;
    /**
     * Right edge of the window as an epoch day; it is fractional while dragging and rounded only
     * for labels.
     */
    private double end;
    /**
     * Day highlighted across all rows; after updateRange it is null only when no series has a
     * visible point.
     */
    private LocalDate picked;
    private float plotLeft;
    private float plotRight;
    private float downX;
    private float downY;
    /**
     * Window end at touch-down, so drag offsets are applied from it rather than added up over move
     * events.
     */
    private double downEnd;
    private boolean dragging;

    TrendView(
            MainActivity app,
            List<Series> series,
            LocalDate firstDay,
            LocalDate lastDay,
            double requestedEnd,
            Consumer<Selection> callback) {
        super(app);
        this.app = app;
        this.series = series;
        this.callback = callback;
        lastEnd = lastDay.toEpochDay();
        // Example: first day 0 and last day 500 give span 365, firstEnd 365 and lastEnd 500, so
        // the window can slide across 135 days. A three-day history still gets a 7-day window, but
        // firstEnd then equals lastEnd, which disables panning.
        span = Math.min(365d, Math.max(7d, lastEnd - firstDay.toEpochDay()));
        firstEnd = Math.min(lastEnd, firstDay.toEpochDay() + span);
        // NaN means there is no saved position, so the view opens on the newest day.
        end = Double.isNaN(requestedEnd) ? lastEnd : clamp(requestedEnd);
        touchSlop = ViewConfiguration.get(app).getScaledTouchSlop();
        setFocusable(true);
        setClickable(true);
        // This runs inside the constructor, so the callback receives a first Selection before the
        // view is attached or drawn.
        updateRange();
    }

    boolean canPan() {
        return firstEnd < lastEnd;
    }

    private double clamp(double day) {
        return Math.max(firstEnd, Math.min(lastEnd, day));
    }

    private boolean moveTo(double day) {
        var next = clamp(day);
        // An unchanged end returns false, so key and accessibility handlers can pass the event on
        // when the window is already at a limit.
        if (next == end) return false;
        end = next;
        // Clearing the pick lets updateRange choose the latest visible day in the new window.
        picked = null;
        updateRange();
        return true;
    }

    // First index whose day is not before the given day (or after it, when equalToo is set).
    private static int lowerBound(List<Point> points, double day, boolean equalToo) {
        // This is a binary search, so each series's points must be sorted by day in ascending
        // order.
        int low = 0;
        int high = points.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            double value = points.get(middle).day().toEpochDay();
            if (value < day || equalToo && value == day) low = middle + 1;
            else high = middle;
        }
        return low;
    }

    private void updateRange() {
        visible = new ArrayList<>();
        LocalDate latest = null;
        for (var item : series) {
            var points = item.points();
            // Together the two bounds keep days from end - span through end, both inclusive;
            // subList gives a view onto the series list, not a copy.
            var next = points.subList(
                    lowerBound(points, end - span, false),
                    lowerBound(points, end, true));
            visible.add(next);
            if (!next.isEmpty()) {
                var day = next.get(next.size() - 1).day();
                if (latest == null || day.isAfter(latest)) latest = day;
            }
        }
        // A pick made by a tap survives; a null pick, as left by moveTo, becomes the newest day in
        // any row.
        if (picked == null) picked = latest;
        var selected = new ArrayList<Point>();
        // Labels and the reported range round the fractional end to whole days.
        var start = LocalDate.ofEpochDay(Math.round(end - span));
        var finish = LocalDate.ofEpochDay(Math.round(end));
        var description = new StringBuilder("油耗、实际油价和花费趋势，")
                .append(start)
                .append("至")
                .append(finish);
        if (picked != null) description.append("，").append(picked);
        for (int i = 0; i < series.size(); i++) {
            var points = visible.get(i);
            // Finds the last point on or before the picked day and keeps it only if it falls
            // exactly on that day. Rows without a point that day get null, which keeps selected
            // aligned index for index with series.
            int next = picked == null ? -1 : lowerBound(points, picked.toEpochDay(), true) - 1;
            Point point = next >= 0 && points.get(next).day().equals(picked)
                    ? points.get(next)
                    : null;
            selected.add(point);
            if (point != null)
                description.append("，")
                        .append(series.get(i).name())
                        .append(" ")
                        .append(FuelLog.decimal(point.value(), 2))
                        .append(" ")
                        .append(series.get(i).unit());
        }
        if (canPan()) description.append("，横向滑动查看历史");
        setContentDescription(description.toString());
        // The listener hears every change, including each move event during a drag.
        callback.accept(new Selection(start, finish, visible, picked, selected, end));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float axisText = app.textPx(14);
        paint.setTextSize(axisText);
        float labelWidth = paint.measureText("12/28");
        // Reserves a bottom strip for the date labels; the remaining height is split evenly among
        // the rows.
        float bottom = getHeight() - axisText - app.dp(16);
        float rowHeight = bottom / series.size();
        plotLeft = Math.max(
                app.dp(102),
                paint.measureText("实际油价") + app.dp(18));
        plotRight = getWidth() - labelWidth / 2f - app.dp(5);
        // Too narrow or too short to draw; plotLeft and plotRight keep these values for touch
        // mapping.
        if (plotRight <= plotLeft || rowHeight <= app.dp(16)) return;
        // Allows up to three intervals, limited by how many labels fit. Example: a 200 px plot
        // with 50 px per label gives three intervals and four gridlines, while a 40 px plot gives
        // zero, which is raised to one.
        int ticks = Math.min(3, (int) ((plotRight - plotLeft) / (labelWidth + app.dp(8))));
        ticks = Math.max(1, ticks);

        paint.setStrokeWidth(app.dp(1));
        paint.setColor(app.stroke);
        for (int index = 0; index <= ticks; index++) {
            float x = plotLeft + (plotRight - plotLeft) * index / ticks;
            canvas.drawLine(x, app.dp(8), x, bottom, paint);
        }
        // Row separators: the last one spans the full width as the axis baseline, and the others
        // start under the labels.
        for (int index = 1; index <= series.size(); index++) {
            float left = index == series.size() ? 0 : app.dp(9);
            float y = rowHeight * index;
            canvas.drawLine(left, y, getWidth(), y, paint);
        }
        if (picked != null) {
            float x = x(picked.toEpochDay());
            paint.setColor(app.muted);
            paint.setAlpha(125);
            // Dashed marker made of 3 dp dashes every 6 dp, with the last dash clipped at the
            // axis.
            for (float y = app.dp(8); y < bottom; y += app.dp(6))
                canvas.drawLine(x, y, x, Math.min(y + app.dp(3), bottom), paint);
            paint.setAlpha(255);
        }
        // Series are drawn after the grid and the marker so their points sit on top.
        for (int index = 0; index < series.size(); index++) drawSeries(canvas, index, rowHeight);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(app.muted);
        for (int index = 0; index <= ticks; index++) {
            // Each label's day comes from the same fractional position as its gridline, rounded to
            // a whole day.
            var day = LocalDate.ofEpochDay(Math.round(
                    end - span + span * index / ticks));
            canvas.drawText(
                    DATE.format(day),
                    plotLeft + (plotRight - plotLeft) * index / ticks,
                    bottom + axisText + app.dp(4),
                    paint);
        }
    }

    private void drawSeries(Canvas canvas, int seriesIndex, float rowHeight) {
        var item = series.get(seriesIndex);
        var points = visible.get(seriesIndex);
        float rowTop = seriesIndex * rowHeight + app.dp(8);
        float rowBottom = (seriesIndex + 1) * rowHeight - app.dp(7);
        float rowCenter = (rowTop + rowBottom) / 2;
        // Offset of the second text line under the series name, which holds the value range.
        float lineGap = paint.getTextSize() + app.dp(3);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(item.color());
        canvas.drawText(item.name(), app.dp(9), rowCenter, paint);
        paint.setColor(app.muted);
        if (points.isEmpty()) {
            canvas.drawText("无数据", app.dp(9), rowCenter + lineGap, paint);
            return;
        }
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = 0;
        for (var point : points) {
            minimum = Math.min(minimum, point.value());
            maximum = Math.max(maximum, point.value());
        }
        // Line rows get 18% of the spread as padding above and below, at least 0.08. Example:
        // values 6 to 8 give padding 0.36, so low is 5.64 and high is 8.36. Bars start at zero
        // with 14% headroom, and the 0.01 floor keeps high above low when every value is zero.
        double padding = Math.max(0.08, (maximum - minimum) * 0.18);
        double low = item.bars() ? 0 : Math.max(0, minimum - padding);
        double high = item.bars() ? Math.max(0.01, maximum * 1.14) : maximum + padding;
        var range = tick(low) + " – " + tick(high);
        // The range goes on one line when it fits in the label column; otherwise it is split
        // across two lines centred on the same spot.
        if (paint.measureText(range) <= plotLeft - app.dp(12)) {
            canvas.drawText(range, app.dp(9), rowCenter + lineGap, paint);
        } else {
            canvas.drawText(tick(low) + " –", app.dp(9), rowCenter + lineGap / 2, paint);
            canvas.drawText(tick(high), app.dp(9), rowCenter + lineGap * 1.5f, paint);
        }

        paint.setColor(item.color());
        // A single point gets no line, only the dot drawn below.
        if (!item.bars() && points.size() > 1) {
            line.reset();
            for (int index = 0; index < points.size(); index++) {
                var point = points.get(index);
                float x = x(point.day().toEpochDay());
                float y = y(point.value(), low, high, rowTop, rowBottom);
                if (index == 0) line.moveTo(x, y);
                else line.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(app.dp(2));
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        for (var point : points) {
            float x = x(point.day().toEpochDay());
            float y = y(point.value(), low, high, rowTop, rowBottom);
            // Selection matches by day, so every row highlights its own point on the picked day.
            boolean selected = point.day().equals(picked);
            if (item.bars()) {
                paint.setAlpha(selected ? 255 : 116);
                // Half-width of a bar: 41% of one day's pixel width, so a bar fills about 82% of
                // its slot, kept between 1.5 and 6 dp.
                float width = Math.min(app.dp(6),
                        Math.max(app.dp(1.5f), (plotRight - plotLeft) / (float) span * 0.41f));
                canvas.drawRoundRect(
                        x - width, y, x + width, rowBottom,
                        app.dp(1.5f), app.dp(1.5f), paint);
                paint.setAlpha(255);
            } else {
                if (selected) {
                    // A selected dot gets a ring in the surface colour behind it, which sets it
                    // apart from the line.
                    paint.setColor(app.surface);
                    canvas.drawCircle(x, y, app.dp(5.5f), paint);
                    paint.setColor(item.color());
                }
                canvas.drawCircle(x, y, selected ? app.dp(4) : app.dp(2.5f), paint);
            }
        }
    }

    private static String tick(double value) {
        // Large values use scientific notation with no decimals, values from 100 up show whole
        // numbers, and smaller ones show two decimals.
        if (value >= 10000)
            return String.format(Locale.ROOT, "%.0e", value);
        return FuelLog.decimal(value, value >= 100 ? 0 : 2);
    }

    private float x(long day) {
        // Day end - span maps to plotLeft and day end maps to plotRight. Example: span 30 and end
        // 100 place day 85 halfway across.
        return plotLeft + (float) ((day - end + span) / span) * (plotRight - plotLeft);
    }

    private static float y(
            double value, double low, double high, float rowTop, float rowBottom) {
        // low sits at rowBottom and high at rowTop; drawSeries always keeps high above low, so
        // this never divides by zero.
        return rowBottom - (float) ((value - low) / (high - low)) * (rowBottom - rowTop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Claims the gesture from the start so the later move and up events arrive here.
            case MotionEvent.ACTION_DOWN -> {
                downX = event.getX();
                downY = event.getY();
                downEnd = end;
                dragging = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                float deltaX = event.getX() - downX;
                // A drag starts only once horizontal travel passes the touch slop and exceeds
                // vertical travel, and only if the window can move. The parent is then stopped
                // from intercepting, so it cannot scroll in the middle of a drag.
                if (!dragging && canPan() && Math.abs(deltaX) > touchSlop
                        && Math.abs(deltaX) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Pixels convert to days at span days per plot width, and dragging right moves the
                // window back in time. Example: span 90 over a 300 px plot, dragged 100 px right,
                // sets end 30 days before downEnd.
                if (dragging) moveTo(downEnd - deltaX * span
                        / Math.max(1, plotRight - plotLeft));
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                // A touch that never became a drag counts as a tap.
                if (!dragging) {
                    pickNearest(event.getX());
                    performClick();
                }
                dragging = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL -> {
                dragging = false;
                return true;
            }
            default -> { return true; }
        }
    }

    private void pickNearest(float touchX) {
        // Taps more than 25 dp from every point change nothing. Because the test uses <=, a later
        // series wins a tie at equal distance.
        float bestDistance = app.dp(25);
        LocalDate bestDay = null;
        for (var points : visible) for (var point : points) {
            float distance = Math.abs(x(point.day().toEpochDay()) - touchX);
            if (distance <= bestDistance) {
                bestDistance = distance;
                bestDay = point.day();
            }
        }
        if (bestDay != null) {
            picked = bestDay;
            // Refreshes the description, the callback and the drawing for the new pick without
            // moving the window.
            updateRange();
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Arrow keys shift the window by a week; at a limit the key falls through to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && moveTo(end - 7)) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && moveTo(end + 7)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Only directions that can still move are offered.
        info.setScrollable(canPan());
        if (end > firstEnd) info.addAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        if (end < lastEnd) info.addAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && moveTo(end - 7))
            return true;
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && moveTo(end + 7))
            return true;
        return super.performAccessibilityAction(action, args);
    }

    /**
     * One dated value; the three long fields are carried for callers and are not read by this
     * view.
     */
    record Point(
            LocalDate day,
            double value,
            long milliliters,
            long distance,
            long cents) {}

    record Series(
            String name,
            String unit,
            int color,
            boolean bars,
            List<Point> points) {}

    /**
     * Snapshot sent to the callback; position is the fractional window end, which the constructor
     * accepts back as requestedEnd.
     */
    record Selection(
            LocalDate start,
            LocalDate end,
            List<List<Point>> visible,
            LocalDate day,
            List<Point> selected,
            double position) {}
}
