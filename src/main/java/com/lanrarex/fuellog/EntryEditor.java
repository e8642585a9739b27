/*
 * Builds the form that creates or edits one fuel record: date, odometer reading, full or partial
 * fill, and volume, unit price and amount paid. Both constructors run through a Bundle, so a new
 * or stored entry is first turned into the same keys that state() writes back, and the form can be
 * rebuilt from saved state. Each edit to an amount field calls refreshEstimate, which reuses the
 * amounts() validation to mark the single empty field as computed and show its value as a hint.
 * save() checks the odometer and fill choice, runs amounts() again, converts volume and amount to
 * whole units and passes the entry to the activity.
 */
package com.lanrarex.fuellog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.UUID;

final class EntryEditor {
    private static final String[] LABELS = {"加油量", "单价", "实付金额"};
    private static final String[] EXAMPLES = {"0.000", "0.00", "0.00"};
    private static final String[] UNITS = {"L", "元/L", "元"};
    /**
     * Decimal places allowed per amount field, in the same order as LABELS: three for volume and
     * unit price, two for the amount paid. derive() uses the same scales.
     */
    private static final int[] SCALES = {3, 3, 2};

    private final MainActivity app;
    private final LinearLayout content;
    private final String id;
    private final boolean existing;

    private LocalDate date;
    /**
     * Copied from the incoming state and written back unchanged by state() and save(). No control
     * on this form changes it.
     */
    private final boolean estimated;
    private final Button dateButton;
    private final EditText odometer;
    private final RadioGroup fill;
    private final RadioButton full;
    private final RadioButton partial;
    private final TextView fillHint;
    /**
     * Indexed 0 volume, 1 unit price, 2 amount paid, matching LABELS, UNITS and the cases in
     * derive().
     */
    private final EditText[] inputs = new EditText[3];
    private final TextView[] captions = new TextView[3];
    private final TextView error;
    private final Button save;

    /**
     * Restores everything from the bundle keys written by initialState or state(). The "date"
     * string must be in the ISO form that LocalDate.parse accepts, and "values" must hold three
     * strings.
     */
    EntryEditor(MainActivity activity, Bundle state) {
        app = activity;

        id = state.getString("id");
        existing = state.getBoolean("existing");
        estimated = state.getBoolean("estimated");
        date = LocalDate.parse(state.getString("date"));
        String[] values = state.getStringArray("values");

        content = app.column();
        // Makes the container focusable and requests focus on it at the end, so the first text
        // field does not take initial focus.
        content.setFocusableInTouchMode(true);
        content.setBackground(app.corners(app.surface, 22, 0));

        LinearLayout header = app.row();
        header.setPadding(app.dp(18), app.dp(8), app.dp(16), app.dp(5));
        header.addView(app.label(existing ? "编辑加油记录" : "记一次加油", 24, app.ink, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton close = app.iconButton("关闭录入", R.drawable.ic_close, false, app::closeEditor);
        header.addView(close, new LinearLayout.LayoutParams(app.dp(48), app.dp(48)));
        content.addView(header);

        LinearLayout body = app.column();
        body.setPadding(app.dp(18), 0, app.dp(18), app.dp(12));
        body.addView(app.divider());

        LinearLayout basic = topRow();
        LinearLayout dateField = app.column();
        LinearLayout meterField = app.column();

        dateField.addView(app.label("日期", 15, app.ink, true));
        dateButton = app.button("", false, this::pickDate);
        dateButton.setTextSize(15);
        dateButton.setCompoundDrawables(null, null, app.iconDrawable(R.drawable.ic_calendar, app.muted, 17), null);
        dateButton.setCompoundDrawablePadding(app.dp(3));
        dateButton.setTextColor(app.ink);
        dateButton.setPadding(app.dp(9), 0, app.dp(7), 0);
        dateButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        dateButton.setBackground(app.clickBackground(app.background, 11, true));
        app.append(dateField, dateButton, 4);
        // Called here because the button starts with empty text, and pickDate only refreshes it
        // after a change.
        updateDate();
        addField(basic, dateField);

        meterField.addView(app.label("仪表总里程", 15, app.ink, true));
        long previous = app.latestOdometer();
        // When latestOdometer returns a negative value there is no previous reading, so a fixed
        // example is shown as the hint. Otherwise the last reading is the hint.
        odometer = input(meterField, "仪表总里程",
                previous < 0 ? "例如 11832" : Long.toString(previous), "km", false, state.getString("odometer"));
        addField(basic, meterField);
        app.append(body, basic, 9);
        app.append(body, app.divider(), 12);

        app.append(body, app.label("这次加满了吗？", 15, app.ink, true), 9);
        fill = new RadioGroup(app);
        fill.setOrientation(LinearLayout.HORIZONTAL);
        full = option("加满", 0);
        partial = option("未加满", 7);
        app.append(body, fill, 4);
        fillHint = app.label("", 14, app.muted, false);
        app.append(body, fillHint, 4);
        // This listener is attached before the error label exists. The check() call below fires it
        // during construction, and that is why hideError tests error for null.
        fill.setOnCheckedChangeListener((ignored, checkedId) -> {
            updateFill();
            hideError();
        });
        // Uses the encoding 1 = full, 0 = partial, -1 = nothing chosen. A missing key also reads
        // as -1 and leaves both buttons unchecked.
        int saved = state.getInt("fill", -1);
        if (saved >= 0) fill.check(saved == 1 ? full.getId() : partial.getId());
        updateFill();
        app.append(body, app.divider(), 12);

        // Narrow screens or large fonts stack the three amount fields vertically.
        boolean stackValues = app.getResources().getConfiguration().screenWidthDp < 360
                || app.getResources().getConfiguration().fontScale >= 1.2f;
        LinearLayout valueRow = stackValues ? app.column() : topRow();
        for (int i = 0; i < inputs.length; i++) {
            LinearLayout field = app.column();
            captions[i] = app.label(LABELS[i], 14, app.ink, true);
            field.addView(captions[i]);
            inputs[i] = input(field, LABELS[i],
                    EXAMPLES[i], UNITS[i], true, values[i]);
            // Links each caption to its field for accessibility. input() gives every field a
            // generated id, so the link holds even though the fields are built at run time.
            captions[i].setLabelFor(inputs[i].getId());
            if (stackValues) app.append(valueRow, field, i == 0 ? 0 : 5);
            else addField(valueRow, field);
        }
        app.append(body, valueRow, 9);
        app.append(body, app.label("填任意两项，自动算出第三项。", 14, app.muted, false), 5);
        error = app.label("", 14, app.danger, true);
        error.setPadding(app.dp(10), app.dp(7), app.dp(10), app.dp(7));
        error.setBackground(app.panel(app.dangerBg, 9));
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        app.append(body, error, 7);

        if (existing) {
            Button delete = app.button("删除这条记录", false, () -> app.confirmDelete(id));
            delete.setTextColor(app.danger);
            delete.setCompoundDrawables(app.iconDrawable(R.drawable.ic_trash, app.danger, 18), null, null, null);
            delete.setCompoundDrawablePadding(app.dp(7));
            app.append(body, delete, 5);
        }

        // The watchers are added only after every field has its starting text, so filling the
        // fields during construction does not trigger refreshes. The explicit refreshEstimate()
        // below covers the starting values instead.
        for (EditText input : inputs) input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                refreshEstimate();
                hideError();
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        refreshEstimate();

        ScrollView bodyScroller = app.scroller(body);
        bodyScroller.setFillViewport(false);
        content.addView(bodyScroller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1));

        content.addView(app.divider());
        LinearLayout footer = app.column();
        footer.setPadding(app.dp(18), app.dp(9), app.dp(18), app.dp(14));
        save = app.button("保存记录", true, this::save);
        save.setTextSize(17);
        footer.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, app.dp(52)));
        content.addView(footer);
        content.requestFocus();
    }

    /**
     * Opens the form for a new record when entry is null, or for an existing one.
     */
    EntryEditor(MainActivity activity, FuelLog.Entry entry) {
        this(activity, initialState(entry));
    }

    private LinearLayout topRow() {
        LinearLayout row = app.row();
        row.setGravity(Gravity.TOP);
        return row;
    }

    private void addField(LinearLayout row, LinearLayout field) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        // Only the second and later fields get a start margin, so the first field lines up with
        // the row edge.
        if (row.getChildCount() > 0) params.setMarginStart(app.dp(7));
        row.addView(field, params);
    }

    private RadioButton option(String title, int startMargin) {
        RadioButton button = new RadioButton(app);
        button.setId(View.generateViewId());
        button.setText(title);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(app.ink);
        button.setPadding(app.dp(5), 0, app.dp(5), 0);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, app.dp(45), 1);
        params.setMarginStart(app.dp(startMargin));
        fill.addView(button, params);
        return button;
    }

    /**
     * Restyles both options and the hint text from the checked state. With neither option checked,
     * both use neutral colours and the hint shows its not-full wording.
     */
    private void updateFill() {
        boolean complete = full.isChecked();
        boolean partly = partial.isChecked();
        full.setBackground(app.clickBackground(complete ? app.positiveBg : app.surface, 10, true));
        partial.setBackground(app.clickBackground(partly ? app.cautionBg : app.surface, 10, true));
        full.setTextColor(complete ? app.positive : app.ink);
        partial.setTextColor(partly ? app.caution : app.ink);
        fillHint.setTextColor(partly ? app.caution : app.muted);
        fillHint.setText(complete ? "如果已有上一次加满，将计算这一段油耗。" : "未加满也可以记，油耗等下一次加满再算。");
    }

    /**
     * A new record gets a random UUID, today's date, blank fields and fill -1. An existing record
     * keeps its id, estimated flag and fill.
     */
    private static Bundle initialState(FuelLog.Entry entry) {
        Bundle state = new Bundle();
        state.putString("id", entry == null ? UUID.randomUUID().toString() : entry.id());
        state.putBoolean("existing", entry != null);
        state.putBoolean("estimated", entry != null && entry.estimated());
        state.putString("date", (entry == null ? LocalDate.now() : entry.day()).toString());
        state.putString("odometer", entry == null ? "" : Long.toString(entry.odometer()));
        state.putInt("fill", entry == null ? -1 : entry.full() ? 1 : 0);
        // The unit price is left blank for stored records, so refreshEstimate immediately shows it
        // as derived from volume and amount.
        state.putStringArray("values", entry == null
                ? new String[]{"", "", ""}
                : new String[]{FuelLog.volume(entry.milliliters()), "", FuelLog.money(entry.cents())});
        return state;
    }

    /**
     * Writes the current on-screen values under the same keys the main constructor reads, so
     * passing the result back rebuilds an identical form.
     */
    Bundle state() {
        Bundle state = new Bundle();
        state.putString("id", id);
        state.putBoolean("existing", existing);
        state.putBoolean("estimated", estimated);
        state.putString("date", date.toString());
        state.putString("odometer", odometer.getText().toString());
        state.putInt("fill", full.isChecked() ? 1 : partial.isChecked() ? 0 : -1);
        state.putStringArray("values", new String[]{text(0), text(1), text(2)});
        return state;
    }

    View view() {
        return content;
    }

    private EditText input(LinearLayout parent, String label, String hint, String unit,
                           boolean decimal, String value) {
        LinearLayout box = app.row();
        box.setPadding(app.dp(7), 0, app.dp(7), 0);
        box.setBackground(app.panel(app.background, 11, true));

        EditText input = new EditText(app);
        input.setId(View.generateViewId());
        input.setSingleLine(true);
        // Without the decimal flag, a field accepts only digits. The odometer is built that way,
        // matching the whole-number check in save().
        input.setInputType((decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
                | InputType.TYPE_CLASS_NUMBER);
        input.setTextSize(17);
        input.setTextColor(app.ink);
        input.setHintTextColor(app.muted);
        input.setHint(hint);
        input.setText(value);
        input.setBackground(null);
        input.setPadding(app.dp(2), 0, app.dp(2), 0);
        input.setContentDescription(label);
        box.addView(input, new LinearLayout.LayoutParams(0, app.dp(48), 1));
        box.addView(app.label(unit, 14, app.muted, false));
        app.append(parent, box, 4);
        return input;
    }

    private void pickDate() {
        new DatePickerDialog(app, (picker, year, month, day) -> {
            // DatePickerDialog months run 0 to 11 while LocalDate months run 1 to 12, hence +1
            // here and -1 when opening the picker.
            date = LocalDate.of(year, month + 1, day);
            updateDate();
            hideError();
        }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
    }

    /**
     * Today's date shows as month and day plus a "today" marker. Any other day shows in ISO form,
     * such as 2024-03-05.
     */
    private void updateDate() {
        boolean today = date.equals(LocalDate.now());
        dateButton.setText(today
                ? date.getMonthValue() + "月" + date.getDayOfMonth() + "日 · 今天"
                : date.toString());
        dateButton.setContentDescription("加油日期，" + date + (today ? "，今天" : ""));
    }

    /**
     * Trims the text and turns commas into dots, so "7,5" is parsed the same as "7.5".
     */
    private String text(int index) {
        return inputs[index].getText().toString().trim().replace(',', '.');
    }

    // Computes one of volume, price or amount from the other two.
    private BigDecimal derive(int index, BigDecimal[] values) {
        return switch (index) {
            // Volume is amount divided by price, rounded to 3 places. For example, 300.00 / 7.50
            // gives 40.000.
            case 0 -> values[2].divide(values[1], 3, RoundingMode.HALF_UP);
            case 1 -> values[2].divide(values[0], 3, RoundingMode.HALF_UP);
            // Amount is volume times price, rounded half-up to cents. For example, 40.000 × 7.500
            // = 300.000000, which becomes 300.00.
            default -> values[0].multiply(values[1]).setScale(2, RoundingMode.HALF_UP);
        };
    }

    /**
     * Returns all three values plus the index of the derived one, or -1 when all three were typed.
     * It throws IllegalArgumentException when two or more fields are blank, when the derived value
     * rounds to zero, or when three typed values disagree.
     */
    private Amounts amounts() {
        BigDecimal[] values = new BigDecimal[3];
        int empty = -1;
        int count = 0;
        for (int i = 0; i < inputs.length; i++) {
            String value = text(i);
            if (value.isEmpty()) {
                empty = i;
                count++;
            } else {
                values[i] = FuelLog.positiveDecimal(value, SCALES[i]);
            }
        }
        if (count > 1) throw new IllegalArgumentException("请填写加油量、单价、实付金额中的任意两项。");
        // Exactly one blank field remains at this point, so derive() always has both of its
        // operands.
        if (empty >= 0) {
            values[empty] = derive(empty, values);
            // Rounding can reduce a tiny result to zero. For example, a volume of 0.001 at a price
            // of 0.001 gives an amount of 0.000001, which becomes 0.00.
            if (values[empty].signum() == 0) throw new IllegalArgumentException("计算结果太小，请核对输入。");
        } else {
            // The values count as consistent if any one of them equals what the other two produce,
            // because rounding can make one direction match while another does not. For example,
            // 33.333 L at 9.000 for 300.00 fails the price check, since 300.00 / 33.333 = 9.000090
            // rounds to 9.000 only by chance. The volume check 300.00 / 9.000 = 33.333 matches,
            // though.
            boolean consistent = false;
            for (int i = 0; i < inputs.length; i++) {
                // compareTo ignores scale, so 300.00 and 300.000 count as equal.
                consistent |= derive(i, values).compareTo(values[i]) == 0;
            }
            if (!consistent) throw new IllegalArgumentException("三项数值对不上，请核对，或清空一项重新计算。");
        }
        return new Amounts(values, empty);
    }

    /**
     * Only styling changes here. Errors are swallowed, so incomplete or inconsistent input simply
     * clears the computed marker, and error messages appear only in save().
     */
    private void refreshEstimate() {
        Amounts snapshot = null;
        try {
            snapshot = amounts();
        } catch (IllegalArgumentException ignored) {
        }
        int calculated = snapshot == null ? -1 : snapshot.calculated();
        BigDecimal calculatedValue = calculated < 0 ? null : snapshot.values()[calculated];

        for (int i = 0; i < inputs.length; i++) {
            boolean calculatedField = i == calculated;
            String caption = calculatedField ? LABELS[i] + " · 自动" : LABELS[i];
            captions[i].setText(caption);
            captions[i].setTextColor(calculatedField ? app.accent : app.ink);
            inputs[i].setHint(calculatedField
                    ? calculatedValue.stripTrailingZeros().toPlainString() : EXAMPLES[i]);
            inputs[i].setHintTextColor(calculatedField ? app.accent : app.muted);
            // input() wraps each field in a row, so the parent is that bordered box, which is
            // restyled here to highlight the computed field.
            View box = (View) inputs[i].getParent();
            box.setBackground(app.panel(calculatedField ? app.soft : app.background, 11, true));
        }
    }

    /**
     * calculated holds the index of the derived value, or -1 when none was derived.
     */
    private record Amounts(BigDecimal[] values, int calculated) {
    }

    private void hideError() {
        if (error != null) error.setVisibility(View.GONE);
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in order: odometer first, then the fill choice, then the amounts. Only the first
     * failure is shown, and nothing is saved.
     */
    private void save() {
        String mileage = odometer.getText().toString().trim();
        // A maximum of seven digits keeps Long.parseLong below from overflowing. An empty reading
        // also fails here.
        if (!mileage.matches("[0-9]{1,7}")) {
            odometer.requestFocus();
            showError("请输入整数公里的仪表总里程。");
            return;
        }
        if (fill.getCheckedRadioButtonId() == -1) {
            showError("请选择这次是否加满。");
            return;
        }

        try {
            Amounts snapshot = amounts();
            BigDecimal[] values = snapshot.values();
            // The unit price is not stored. Only the amount paid and the volume are converted into
            // whole units at 2 and 3 decimal places.
            long cents = FuelLog.scaled(values[2], 2);
            long milliliters = FuelLog.scaled(values[0], 3);
            // The save button is passed along with the entry, as the activity's save call
            // requires.
            app.save(new FuelLog.Entry(id, date, Long.parseLong(mileage), cents, milliliters,
                    full.isChecked(), estimated), save);
        } catch (IllegalArgumentException exception) {
            showError(exception.getMessage());
        } catch (ArithmeticException exception) {
            showError("金额或加油量超出范围，请核对输入。");
        }
    }

}
