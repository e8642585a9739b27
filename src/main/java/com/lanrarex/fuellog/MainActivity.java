/*
 * Builds the whole fuel-log screen in code and rebuilds the view tree from fields on every
 * render() call. Those fields hold the loaded garage, the active vehicle's entries, their derived
 * cycles and the mileage of each entry. All store access goes through disk(), which runs one job
 * at a time on a shared background thread, sets busy while it runs, and hands the result back on
 * the UI thread. There setGarage refreshes the fields and render redraws the current tab. The
 * entry editor is a bottom dialog whose draft, together with tab, vehicle and scroll position, is
 * written to the instance state and restored in onCreate. Export and import go through the system
 * document picker, and the target vehicle is fixed when the picker is launched.
 */
package com.lanrarex.fuellog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * 磁盘读写全部在单线程执行，完成后再回到主线程刷新。
 */
public final class MainActivity extends Activity {
    /**
     * Static single-thread executor shared by every instance of the activity, so disk jobs run
     * strictly in submission order. The store close queued in onDestroy therefore runs only after
     * any job submitted before it.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
    /**
     * Request codes for startActivityForResult; onActivityResult ignores every other code and uses
     * these to pick import or export handling.
     */
    private static final int CSV_REQUEST = 101;
    private static final int BACKUP_REQUEST = 102;
    private static final int RESTORE_REQUEST = 103;
    /**
     * Tab identifiers held in tab and saved in the instance state; back navigation maps VEHICLES
     * to DATA and every other non-home tab to HOME.
     */
    private static final int HOME = 0;
    private static final int HISTORY = 1;
    private static final int DATA = 2;
    private static final int VEHICLES = 3;
    private static final int PRIMARY = 0xFF274F9F;

    /** 文字的最小字号（sp）。 */
    static final int MIN_TEXT_SP = 14;

    /**
     * Palette fields, assigned in onCreate before any view is built; every helper that creates
     * views reads them at build time, so a change takes effect on the next render.
     */
    int background;
    int surface;
    int ink;
    int muted;
    int accent;
    int soft;
    int stroke;
    int navy;
    int spend;
    int positive;
    int positiveBg;
    int caution;
    int cautionBg;
    int danger;
    int dangerBg;

    /**
     * Created in onCreate from the application context and closed on the DISK thread in onDestroy;
     * every read and write of it happens inside a disk() job.
     */
    private FuelStore store;
    private LinearLayout root;
    /**
     * Non-null only while the history tab is on screen; render clears it first so rememberHistory
     * never reads scroll data from a list that has been replaced.
     */
    private ListView historyList;
    /**
     * The dismiss listener compares against this field to tell whether the dialog being dismissed
     * still owns the current editor.
     */
    private Dialog editorDialog;
    private int tab;
    /**
     * Scroll position of the history list: index of the first visible row and its top offset in
     * pixels relative to the list padding.
     */
    private int historyPosition;
    private int historyOffset;
    /**
     * False until the first successful setEntries; while false, render shows a loading label or a
     * retry button, and the editor, vehicle editor and data menu refuse to open.
     */
    private boolean loaded;
    /**
     * True while a disk job is in flight; disk() drops any new job requested meanwhile and runs
     * only its failure callback, so callers that must not be lost, such as file handling, retry on
     * their own.
     */
    private boolean busy;
    /**
     * Empty defaults until the first load; setGarage and setEntries replace the whole list and
     * never change it in place.
     */
    private List<FuelStore.VehicleData> garage = Collections.emptyList();
    private List<FuelLog.Entry> entries = Collections.emptyList();
    private List<FuelLog.Cycle> cycles = Collections.emptyList();
    /**
     * Keyed by entry id and rebuilt in setEntries; the oldest entry has no value, which RecordView
     * shows as the first record.
     */
    private final Map<String, Mileage> mileageById = new HashMap<>();
    /**
     * Starts from the "vehicle" preference with "default" as fallback; if no loaded vehicle has
     * this id, setGarage switches to the first vehicle and rewrites the field.
     */
    private String activeVehicleId;
    /**
     * Vehicle chosen when the document picker was launched; kept in the instance state so the
     * result still reaches that vehicle after the activity is recreated.
     */
    private String fileVehicleId;
    private EntryEditor editor;
    /**
     * NaN means no stored timeline position; it is handed to FuelDataView and reset after a save,
     * an import or a vehicle switch.
     */
    private double timelineEnd = Double.NaN;

    /**
     * distance is the odometer difference from the previous entry; longer is true when that
     * distance exceeds the previous interval's distance.
     */
    private record Mileage(long distance, boolean longer) {
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // ORs the light navigation bar flag into the current flags so flags already set on the
        // decor view stay in place.
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // App 固定使用明色界面。
        background = 0xFFF2F4F8;
        surface = Color.WHITE;
        ink = 0xFF172033;
        muted = 0xFF566378;
        accent = 0xFF264D9A;
        soft = 0xFFEDF2FA;
        stroke = 0xFFDFE5EE;
        navy = 0xFF233A68;
        spend = 0xFF9A4C20;
        positive = 0xFF206344;
        positiveBg = 0xFFE2F2E8;
        caution = 0xFF77520C;
        cautionBg = 0xFFFFF0CC;
        danger = 0xFF9E2D37;
        dangerBg = 0xFFFBE6E8;
        store = new FuelStore(getApplicationContext());
        activeVehicleId = getPreferences(MODE_PRIVATE).getString("vehicle", "default");
        // A saved state overrides the preference-based vehicle and brings back tab, scroll and
        // timeline position from before recreation.
        if (saved != null) {
            tab = saved.getInt("tab");
            activeVehicleId = saved.getString("vehicle", activeVehicleId);
            fileVehicleId = saved.getString("fileVehicle");
            timelineEnd = saved.getDouble("timelineEnd", Double.NaN);
            historyPosition = saved.getInt("historyPosition");
            historyOffset = saved.getInt("historyOffset");
            Bundle draft = saved.getBundle("draft");
            // A saved draft recreates the editor before the load finishes; presentEditor below
            // reopens its dialog.
            if (draft != null) editor = new EntryEditor(this, draft);
        }
        // query() sets busy before returning, so the following render shows the "reading" label
        // until the load completes. On failure, disk clears busy before the failure callback
        // renders, which then shows the retry button.
        query();
        render();
        if (editor != null) presentEditor();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Captures the live list position first, so the values written below match what is on
        // screen now.
        rememberHistory();
        out.putInt("tab", tab);
        out.putString("vehicle", activeVehicleId);
        out.putString("fileVehicle", fileVehicleId);
        out.putDouble("timelineEnd", timelineEnd);
        out.putInt("historyPosition", historyPosition);
        out.putInt("historyOffset", historyOffset);
        if (editor != null) out.putBundle("draft", editor.state());
    }

    @Override
    protected void onDestroy() {
        Dialog dialog = editorDialog;
        // Dismissing here keeps the editor window from outliving the activity; the dismiss
        // listener then clears editor and editorDialog.
        if (dialog != null) dialog.dismiss();
        // Queued on the single disk thread, so a job still pending finishes before the store
        // closes.
        DISK.execute(store::close);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the editor first, then leaves the vehicle page for the management tab or
        // another tab for home, and only exits the activity from the home tab.
        if (editor != null) closeEditor();
        else if (tab != HOME) goTo(tab == VEHICLES ? DATA : HOME);
        else super.onBackPressed();
    }

    /**
     * Loads every vehicle with its entries. On failure it redraws only when nothing is loaded yet
     * and no editor is open, which swaps the loading label for the retry button.
     */
    private void query() {
        disk(store::garage, list -> {
            setGarage(list);
            render();
        }, () -> {
            if (!loaded && editor == null) render();
        });
    }

    /**
     * Picks the active vehicle by id, falling back to index 0 when the id is not listed, then
     * writes the chosen id back so activeVehicleId names a listed vehicle.
     */
    private void setGarage(List<FuelStore.VehicleData> list) {
        garage = list;
        int index = activeVehicleIndex();
        activeVehicleId = garage.get(index).vehicle().id();
        setEntries(garage.get(index).entries());
    }

    /**
     * Linear search over the garage; returns 0 when no vehicle matches, so callers always get a
     * valid index into a non-empty garage.
     */
    private int activeVehicleIndex() {
        for (int index = 0; index < garage.size(); index++) {
            if (garage.get(index).vehicle().id().equals(activeVehicleId)) return index;
        }
        return 0;
    }

    /**
     * Persists the choice and resets history scroll and timeline position, since those belonged to
     * the vehicle that was active before.
     */
    private void selectVehicle(String vehicleId) {
        activeVehicleId = vehicleId;
        getPreferences(MODE_PRIVATE).edit().putString("vehicle", vehicleId).apply();
        historyPosition = 0;
        historyOffset = 0;
        timelineEnd = Double.NaN;
        setEntries(garage.get(activeVehicleIndex()).entries());
    }

    /**
     * Replaces the entries, derives cycles from them and recomputes per-entry mileage; this is the
     * only place that sets loaded.
     */
    private void setEntries(List<FuelLog.Entry> newEntries) {
        entries = newEntries;
        cycles = FuelLog.cycles(newEntries);
        // 按相邻记录的里程差预先计算每条记录的行驶里程。
        mileageById.clear();
        // -1 marks that there is no earlier interval yet, so the second entry is never flagged as
        // longer. Example: odometers 1000, 1400, 1900, 2200 give 400 (not longer), 500 (longer
        // than 400) and 300 (not longer).
        long previous = -1;
        for (int index = 1; index < newEntries.size(); index++) {
            FuelLog.Entry entry = newEntries.get(index);
            long distance = entry.odometer() - newEntries.get(index - 1).odometer();
            mileageById.put(entry.id(),
                    new Mileage(distance, previous >= 0 && distance > previous));
            previous = distance;
        }
        loaded = true;
    }

    /**
     * Runs work on DISK and delivers the result or the failure on the UI thread. When a job is
     * already running, the new request is dropped and only failed runs, so a caller's locked form
     * is released for another try.
     */
    private <T> void disk(Callable<T> work, Consumer<T> done, Runnable failed) {
        if (busy) {
            failed.run();
            return;
        }
        busy = true;
        DISK.execute(() -> {
            try {
                T value = work.call();
                runOnUiThread(() -> {
                    // busy is cleared before done runs, so callbacks such as closeEditor, which
                    // return early while busy, can act inside done.
                    busy = false;
                    // If the activity is gone the result is discarded, but busy is still cleared
                    // above.
                    if (!isDestroyed() && !isFinishing()) done.accept(value);
                });
            } catch (Exception exception) {
                Log.w("FuelLog", "Data operation failed", exception);
                runOnUiThread(() -> {
                    busy = false;
                    if (!isDestroyed() && !isFinishing()) {
                        // Only an IllegalArgumentException's own message reaches the user; any
                        // other failure, or one with a null message, shows the generic retry text.
                        String message = exception instanceof IllegalArgumentException
                                ? exception.getMessage() : null;
                        notice(message == null ? "操作失败，请重试。" : message);
                        failed.run();
                    }
                });
            }
        });
    }

    private void applySystemBarInsets(View view) {
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // From API 30 the typed insets also include the display cutout; older releases fall
            // back to the system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Padding is replaced on every insets dispatch, so rotation or bar changes do not add
            // up; the insets are returned unconsumed.
            target.setPadding(left, top, right, bottom);
            return insets;
        });
        // Requests a dispatch right away, because the view was just attached by setContentView and
        // has not received insets yet.
        view.requestApplyInsets();
    }

    /**
     * Discards the previous view tree and builds header, tab body and bottom navigation again from
     * the current fields; every state change goes through here or redraws a part of the home page.
     */
    private void render() {
        historyList = null;
        root = column();
        root.setBackgroundColor(background);
        setContentView(root);
        // 为系统栏留出内边距。
        applySystemBarInsets(root);

        LinearLayout header = row();
        header.setPadding(dp(20), dp(13), dp(18), dp(11));
        LinearLayout headerText = column();
        if (tab == VEHICLES) {
            Button back = button("‹  返回管理", false, () -> goTo(DATA));
            back.setPadding(0, 0, dp(8), 0);
            headerText.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        // Title chosen by tab: history, vehicles, data, otherwise the app name for home.
        String title = tab == HISTORY ? "加油记录"
                : tab == VEHICLES ? "车辆管理"
                : tab == DATA ? "管理" : getString(R.string.app_name);
        LinearLayout titleRow = row();
        titleRow.addView(label(title, 30, ink, true), new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        // The add-vehicle button appears only once data is loaded, since editVehicle would ignore
        // it before that.
        if (tab == VEHICLES && loaded) {
            titleRow.addView(button("添加车辆", true, () -> editVehicle(null)));
        }
        headerText.addView(titleRow);
        if (tab == HISTORY) headerText.addView(label("行驶里程按相邻记录的里程差估算",
                14, muted, false));
        header.addView(headerText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(header);

        // Before the first load the body shows the reading label while busy, otherwise a retry
        // button that calls query again.
        if (!loaded) {
            LinearLayout scroll = scroll();
            if (busy) scroll.addView(label("正在读取记录…", 15, muted, false));
            else scroll.addView(button("重新读取", false, this::query));
        } else if (tab == HOME) {
            showHome();
        } else if (tab == HISTORY) {
            showHistory();
        } else if (tab == VEHICLES) {
            showVehicles();
        } else {
            showData();
        }

        // 车辆管理页不显示底部导航，由顶部“返回管理”返回。
        if (tab != VEHICLES) {
            root.addView(divider());
            root.addView(navigation());
        }
    }

    /**
     * Three equal-weight slots: home tab, a central round add button and the management tab;
     * VEHICLES has no slot and is reached from the management tab.
     */
    private LinearLayout navigation() {
        LinearLayout nav = row();
        nav.setBackgroundColor(surface);
        nav.setPadding(dp(12), dp(5), dp(12), dp(6));
        nav.addView(navButton("总览", R.drawable.ic_home, HOME), new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        LinearLayout action = row();
        action.setGravity(Gravity.CENTER);
        Button add = button("＋", true, () -> openEditor(null));
        add.setContentDescription("添加加油记录");
        add.setTextSize(29);
        add.setPadding(0, 0, 0, 0);
        // A 26dp corner radius on a 52dp square draws a circle.
        add.setBackground(clickBackground(PRIMARY, 26, false));
        action.addView(add, new LinearLayout.LayoutParams(dp(52), dp(52)));
        nav.addView(action, new LinearLayout.LayoutParams(0, dp(60), 1));
        nav.addView(navButton("管理", R.drawable.ic_settings, DATA), new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        return nav;
    }

    /**
     * Selected tab gets the accent color and a soft background; the icon is tinted with the same
     * color as the text.
     */
    private Button navButton(String text, int icon, int destination) {
        Button button = button(text, false, () -> goTo(destination));
        boolean selected = tab == destination;
        int color = selected ? accent : muted;
        button.setCompoundDrawables(null, iconDrawable(icon, color, 23), null, null);
        button.setCompoundDrawablePadding(dp(3));
        button.setTextSize(14);
        button.setTextColor(color);
        button.setPadding(0, dp(7), 0, dp(5));
        button.setBackground(clickBackground(selected ? soft : Color.TRANSPARENT, 20, false));
        button.setSelected(selected);
        return button;
    }

    /**
     * Switching to the same tab does nothing. Entering history through navigation always starts at
     * the top, so the saved scroll only survives editor round trips and recreation.
     */
    private void goTo(int destination) {
        if (tab == destination) return;
        if (destination == HISTORY) {
            historyPosition = 0;
            historyOffset = 0;
        }
        tab = destination;
        render();
    }

    /**
     * Builds the hero card, with either a single fuel card or a carousel with dots for several
     * vehicles, above a details column that showHomeDetails fills.
     */
    private void showHome() {
        LinearLayout page = scroll();
        LinearLayout details = column();

        LinearLayout hero = card(surface);
        hero.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable heroBg = panel(surface, 24, true);
        heroBg.setOrientation(GradientDrawable.Orientation.TL_BR);
        heroBg.setColors(new int[]{surface, 0xFFF6F9FF});
        hero.setBackground(heroBg);

        LinearLayout heroHeader = row();
        heroHeader.setMinimumHeight(dp(48));
        int active = activeVehicleIndex();
        TextView vehicleName = label(garage.get(active).vehicle().name(), 14, ink, true);
        vehicleName.setPadding(0, dp(6), dp(8), dp(6));
        heroHeader.addView(vehicleName, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // With a single vehicle there is no carousel and no dot row, only its fuel card.
        if (garage.size() == 1) {
            hero.addView(fuelCard(garage.get(0)));
        } else {
            LinearLayout dotRow = row();
            dotRow.setBackground(new InsetDrawable(panel(soft, 99), 0, dp(10), 0, dp(10)));
            dotRow.setPadding(0, 0, 0, 0);
            // The callback returns false to refuse a swipe while a disk job runs or the editor is
            // open. On accept it switches the vehicle and refreshes only the name, dots and
            // details, without a full render.
            VehicleCarousel carousel = new VehicleCarousel(this, active, position -> {
                if (busy || editor != null) return false;
                FuelStore.Vehicle vehicle = garage.get(position).vehicle();
                selectVehicle(vehicle.id());
                vehicleName.setText(vehicle.name());
                markActiveVehicle(dotRow, position);
                showHomeDetails(details);
                return true;
            });
            for (int index = 0; index < garage.size(); index++) {
                FuelStore.VehicleData data = garage.get(index);
                carousel.addCard(fuelCard(data));
                final int target = index;
                Button dot = button("", false, () -> carousel.select(target));
                dot.setBackground(clickBackground(Color.TRANSPARENT, 24, false));
                dot.setPadding(0, 0, 0, 0);
                dot.setContentDescription("切换到 " + data.vehicle().name());
                dotRow.addView(dot, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            markActiveVehicle(dotRow, active);
            hero.addView(carousel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            // 车辆较多时圆点可横向滚动，最多同时显示三个。
            HorizontalScrollView dots = new HorizontalScrollView(this);
            dots.setOverScrollMode(View.OVER_SCROLL_NEVER);
            dots.setHorizontalScrollBarEnabled(false);
            dots.addView(dotRow);
            // Shows at most three 48dp dots, e.g. five vehicles give a 144dp window that scrolls
            // sideways.
            heroHeader.addView(dots, new LinearLayout.LayoutParams(
                    dp(Math.min(garage.size(), 3) * 48), dp(48)));
            // 首次布局后把选中的圆点滚动到中间。
            dots.post(() -> {
                if (!dots.isAttachedToWindow()) return;
                View activeDot = dotRow.getChildAt(active);
                int left = activeDot.getLeft()
                        - (dots.getWidth() - activeDot.getWidth()) / 2;
                dots.scrollTo(left, 0);
            });
        }
        hero.addView(divider());
        hero.addView(heroHeader);
        page.addView(hero);
        page.addView(details);
        showHomeDetails(details);
    }

    /**
     * Draws each dot as a pill, 20 by 8 dp for the selected vehicle and 8 by 8 dp for the others,
     * centered inside its 48dp touch target.
     */
    private void markActiveVehicle(LinearLayout dotRow, int active) {
        for (int index = 0; index < dotRow.getChildCount(); index++) {
            View dot = dotRow.getChildAt(index);
            boolean selected = index == active;
            LayerDrawable indicator = new LayerDrawable(new Drawable[]{
                    panel(selected ? accent : 0xFF63799D, 99)});
            indicator.setLayerSize(0, dp(selected ? 20 : 8), dp(8));
            indicator.setLayerGravity(0, Gravity.CENTER);
            dot.setForeground(indicator);
            dot.setSelected(selected);
        }
        View activeDot = dotRow.getChildAt(active);
        // 让当前车辆的圆点保持在可见范围内。
        activeDot.requestRectangleOnScreen(new Rect(0, 0, dp(48), dp(48)));
    }

    /**
     * Reuses the cached cycles for the active vehicle and computes them fresh for other vehicles
     * in the carousel.
     */
    private View fuelCard(FuelStore.VehicleData data) {
        List<FuelLog.Cycle> vehicleCycles = data.vehicle().id().equals(activeVehicleId)
                ? cycles : FuelLog.cycles(data.entries());
        FuelLog.Cycle latest = vehicleCycles.isEmpty() ? null
                : vehicleCycles.get(vehicleCycles.size() - 1);
        FuelLog.Rating currentRating = FuelLog.rating(vehicleCycles);
        // 大字号时改为纵向排列。
        boolean stacked = getResources().getConfiguration().fontScale >= 1.4f;
        LinearLayout card = stacked ? column() : row();
        card.setPadding(0, dp(15), 0, dp(12));

        LinearLayout text = column();
        text.addView(label("最近一段油耗", 16, muted, true));
        TextView value = label(measurement("", latest == null ? "—"
                : FuelLog.decimal(latest.consumption(), 2), "\u00a0L/100\u00a0km"), 56, navy, true);
        value.setMaxLines(1);
        // Shrinks from 56sp down to MIN_TEXT_SP in 1sp steps, so the value stays on one line.
        value.setAutoSizeTextTypeUniformWithConfiguration(MIN_TEXT_SP, 56, 1,
                TypedValue.COMPLEX_UNIT_SP);
        text.addView(value);
        // With two or more cycles, latest is non-null and the last two are compared; with none at
        // all a waiting hint is shown instead.
        if (vehicleCycles.size() > 1) {
            double previous = vehicleCycles.get(vehicleCycles.size() - 2).consumption();
            append(text, change(latest.consumption() - previous, "较上一段油耗", true), 4);
        } else if (latest == null) {
            append(text, label("等待两次加满记录", 14, muted, false), 4);
        }
        if (currentRating != null) {
            // Example: a difference of 0.073 gives 7 and "+7%", drawn in the danger color because
            // it is above 0.05; -0.02 gives "-2%", whose sign comes from the number, in ink
            // because it lies within 0.05 either way.
            long percent = Math.round(currentRating.difference() * 100);
            String comparison = (percent > 0 ? "+" : "") + percent + "%";
            String prefix = "历史基准 " + FuelLog.decimal(currentRating.baseline(), 2)
                    + " · ";
            SpannableString description = new SpannableString(prefix + comparison);
            int comparisonColor = currentRating.difference() < -0.05 ? positive
                    : currentRating.difference() > 0.05 ? danger : ink;
            description.setSpan(new ForegroundColorSpan(comparisonColor), prefix.length(),
                    description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView baseline = label(description, 14, muted, false);
            // Screen readers get a spelled-out sentence instead of the raw "·" and sign text.
            baseline.setContentDescription("历史基准 "
                    + FuelLog.decimal(currentRating.baseline(), 2) + "，较历史基准 " + comparison);
            append(text, baseline, 6);
        }
        card.addView(text, stacked ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.55f));

        LinearLayout gaugePanel = column();
        gaugePanel.setGravity(Gravity.CENTER_HORIZONTAL);
        gaugePanel.addView(new GaugeView(this, currentRating), new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(94)));
        // Same thresholds as the percentage color, with the caution color while no rating exists
        // yet.
        int levelColor = currentRating == null ? caution
                : currentRating.difference() < -0.05 ? positive
                : currentRating.difference() > 0.05 ? danger : ink;
        TextView level = label(currentRating == null ? "待评估" : currentRating.label(),
                17, levelColor, true);
        level.setGravity(Gravity.CENTER);
        gaugePanel.addView(level);
        if (stacked) append(card, gaugePanel, 12);
        else card.addView(gaugePanel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return card;
    }

    /**
     * Rebuilds the home details in place: monthly spend, latest price with its change, maintenance
     * reminder and the three newest entries.
     */
    private void showHomeDetails(LinearLayout details) {
        details.removeAllViews();
        FuelLog.Entry newest = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        FuelLog.Entry previousPricePoint = null;
        FuelLog.Entry newestPricePoint = null;
        // Walks newest to oldest, skipping baseline entries, to find the two most recent entries
        // that carry a price.
        for (int index = entries.size() - 1; index >= 0; index--) {
            FuelLog.Entry candidate = entries.get(index);
            if (candidate.baseline()) continue;
            if (newestPricePoint == null) newestPricePoint = candidate;
            else {
                previousPricePoint = candidate;
                break;
            }
        }
        // Totals only entries dated in the current calendar month.
        FuelLog.Totals month = FuelLog.totals(entriesIn(YearMonth.now()));
        LinearLayout metrics = row();
        addMetric(metrics, "本月花费", currency(FuelLog.money(month.cents())), spend,
                label(month.count() + " 次加油", 14, muted, false));
        // The price change needs two priced entries; with one the footer is blank, with none it
        // reads as no records.
        TextView priceDelta = previousPricePoint != null
                ? change(newestPricePoint.price() - previousPricePoint.price(), "较上次", false)
                : label(newestPricePoint == null ? "暂无记录" : "", 14, muted, false);
        addMetric(metrics, "最近实际油价", newestPricePoint == null ? "—"
                : measure(FuelLog.decimal(newestPricePoint.price(), 2), "元/L"), ink, priceDelta);
        append(details, metrics, 12);

        FuelStore.Vehicle activeVehicle = garage.get(activeVehicleIndex()).vehicle();
        // Passes -1 from latestOdometer when the vehicle has no entries yet.
        append(details, new MaintenanceReminder(this, activeVehicle, latestOdometer()), 12);

        LinearLayout heading = row();
        heading.addView(label("最近加油", 20, ink, true), new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        Button see = button("全部记录", false, () -> goTo(HISTORY));
        see.setCompoundDrawables(null, null, iconDrawable(R.drawable.ic_chevron_right, accent,
                16), null);
        see.setCompoundDrawablePadding(dp(3));
        heading.addView(see);
        append(details, heading, 12);

        if (newest == null) {
            LinearLayout empty = card(surface);
            empty.addView(label("还没有加油记录。点下方的 ＋ 添加。", 15, muted, false));
            details.addView(empty);
            return;
        }

        // 首页只预览最近三条记录。
        LinearLayout recent = column();
        recent.setBackground(panel(surface, 18, true));
        recent.setClipToOutline(true);
        // Example: with 10 entries firstPreview is 7, so indices 9, 8 and 7 are shown newest
        // first, with an inset divider before every row but the first.
        int firstPreview = Math.max(0, entries.size() - 3);
        for (int index = entries.size() - 1; index >= firstPreview; index--) {
            if (index < entries.size() - 1) recent.addView(insetDivider());
            FuelLog.Entry candidate = entries.get(index);
            RecordView item = new RecordView();
            item.bind(candidate);
            item.setBackground(clickBackground(Color.TRANSPARENT, 0, false));
            item.setFocusable(true);
            // Tapping a baseline entry shows a notice from openEditor instead of opening the
            // editor.
            item.setOnClickListener(value -> openEditor(candidate));
            recent.addView(item);
        }
        details.addView(recent);
    }

    /**
     * Rounds the change to two decimals before choosing text and color. Example: 0.004 rounds to 0
     * and reads as unchanged; -0.126 rounds to -0.13 and reads as "↓ 0.13" in the positive color.
     */
    private TextView change(double value, String subject, boolean quiet) {
        double rounded = Math.round(value * 100) / 100.0;
        String amount = FuelLog.decimal(Math.abs(rounded), 2);
        String body = rounded == 0 ? "持平" : (rounded < 0 ? "↓ " : "↑ ") + amount;
        int color = rounded < 0 ? positive : rounded > 0 ? caution : muted;
        // Non-quiet form is a single colored text line with an arrow and the subject.
        if (!quiet) return label(body + "  " + subject, 14, color, false);

        // 以语义色胶囊显示变化幅度。
        TextView text = label(rounded == 0 ? body : amount, 14, color, true);
        text.setBackground(panel(rounded < 0 ? positiveBg : rounded > 0 ? cautionBg : soft, 99));
        text.setIncludeFontPadding(false);
        text.setPadding(dp(8), dp(3), dp(8), dp(3));
        text.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        if (rounded != 0) {
            Drawable icon = getDrawable(rounded < 0 ? R.drawable.ic_trend_down
                    : R.drawable.ic_trend_up).mutate();
            icon.setTint(color);
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            text.setCompoundDrawablePadding(dp(3));
        }
        text.setContentDescription(subject + (rounded == 0 ? "持平"
                : (rounded < 0 ? "下降 " : "上升 ") + amount));
        return text;
    }

    private List<FuelLog.Entry> entriesIn(YearMonth month) {
        List<FuelLog.Entry> result = new ArrayList<>();
        // Matches by calendar month of the entry date, so the same month of another year is
        // excluded.
        for (FuelLog.Entry entry : entries) if (YearMonth.from(entry.day()).equals(month)) result.add(entry);
        return result;
    }

    /**
     * Marker type for the two kinds of history list rows.
     */
    private interface HistoryRow {
    }

    /**
     * distance is -1 when no entry in the month has a mileage, which the header shows as a dash.
     */
    private record MonthRow(YearMonth month, FuelLog.Totals totals, long distance) implements HistoryRow {
    }

    /**
     * last marks the oldest entry of its month, which closes the month block with rounded bottom
     * corners and no separator.
     */
    private record HistoryEntry(FuelLog.Entry entry, boolean last) implements HistoryRow {
    }

    /**
     * Groups adjacent entries by month, newest month first, into a flat list of month headers
     * followed by that month's entries, newest first.
     */
    private void showHistory() {
        if (entries.isEmpty()) {
            LinearLayout empty = scroll();
            LinearLayout card = card(surface);
            card.addView(label("还没有加油记录。点下方的 ＋ 添加。", 15, muted, false));
            empty.addView(card);
            return;
        }

        ArrayList<HistoryRow> rows = new ArrayList<>();
        int index = entries.size() - 1;
        while (index >= 0) {
            YearMonth month = YearMonth.from(entries.get(index).day());
            int start = index;
            while (start > 0 && YearMonth.from(entries.get(start - 1).day()).equals(month)) start--;
            long distance = 0;
            boolean hasDistance = false;
            // Sums only the entries that have a mileage; the oldest entry has none, so a month
            // holding only that entry gets -1.
            for (int i = start; i <= index; i++) {
                Mileage mileage = mileageById.get(entries.get(i).id());
                if (mileage != null) {
                    hasDistance = true;
                    distance += mileage.distance();
                }
            }
            rows.add(new MonthRow(month, FuelLog.totals(entries.subList(start, index + 1)),
                    hasDistance ? distance : -1));
            for (int i = index; i >= start; i--) rows.add(new HistoryEntry(entries.get(i), i == start));
            index = start - 1;
        }
        ListView list = new ListView(this);
        historyList = list;
        list.setPadding(dp(20), 0, dp(20), dp(12));
        list.setClipToPadding(false);
        list.setDivider(null);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public HistoryRow getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            // Month headers are disabled rows, so they take no click and no selection highlight.
            @Override
            public boolean isEnabled(int position) {
                // 月份摘要不是可点击的行。
                return getItem(position) instanceof HistoryEntry;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position) instanceof MonthRow ? 0 : 1;
            }

            @Override
            public View getView(int position, View reuse, ViewGroup parent) {
                // Month headers are built new each time; entry rows reuse the recycled view, which
                // for view type 1 is always a RecordView.
                HistoryRow row = getItem(position);
                if (row instanceof MonthRow)
                    return monthHeader((MonthRow) row, position == 0);
                HistoryEntry item = (HistoryEntry) row;
                RecordView view = reuse == null ? new RecordView()
                        : (RecordView) reuse;
                view.bind(item.entry());
                view.setBackground(corners(surface, 0, item.last() ? 16 : 0));
                view.showSeparator(!item.last());
                return view;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof HistoryEntry) {
                HistoryEntry history = (HistoryEntry) item;
                // Stores the scroll position before opening the editor, so the render after a save
                // or delete restores the same place.
                rememberHistory();
                openEditor(history.entry());
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Clamps to the last row because the list may be shorter than before, e.g. after a delete.
        list.setSelectionFromTop(Math.min(historyPosition, rows.size() - 1), historyOffset);
    }

    private void rememberHistory() {
        if (historyList != null && historyList.getChildCount() > 0) {
            historyPosition = historyList.getFirstVisiblePosition();
            // Offset is measured from the padding top, matching what setSelectionFromTop expects
            // when restoring.
            historyOffset = historyList.getChildAt(0).getTop() - historyList.getPaddingTop();
        }
    }

    /**
     * Header for one month: a title with the entry count, then a summary of distance, amount paid
     * and volume.
     */
    private View monthHeader(MonthRow row, boolean first) {
        LinearLayout header = column();
        header.setPadding(0, dp(first ? 2 : 17), 0, 0);
        LinearLayout title = row();
        title.addView(label(measure(row.month().getMonthValue() + " 月",
                        row.month().getYear() + " 年"), 19, ink, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        title.addView(label(row.totals().count() + " 次加油", 14, muted, false));
        header.addView(title);

        LinearLayout summary = row();
        summary.setPadding(dp(10), dp(9), dp(10), dp(9));
        summary.setBackground(corners(soft, 16, 0));
        addFact(summary, "行驶里程", row.distance() < 0 ? "—" : measure(FuelLog.kilometers(row.distance()), "km"), ink);
        addFact(summary, "实付金额", currency(FuelLog.money(row.totals().cents())), spend);
        addFact(summary, "加油量", measure(FuelLog.volume(row.totals().milliliters()), "L"), ink);
        append(header, summary, 7);
        return header;
    }

    private void showData() {
        LinearLayout page = scroll();
        // FuelDataView reports its timeline end through the callback, so the position survives the
        // next render and recreation.
        page.addView(new FuelDataView(this, entries, cycles, timelineEnd,
                end -> timelineEnd = end));
        append(page, label("设置", 19, ink, true), 18);
        append(page, settingsAction("车辆管理", "查看和维护车辆资料",
                () -> goTo(VEHICLES)), 7);
        append(page, settingsAction("导出与备份", "导出或导入当前车辆的记录", this::dataMenu), 6);
    }

    private Button settingsAction(String title, String detail, Runnable action) {
        Button button = button(title, false, action);
        // The detail line is passed as the suffix, so styleUnit draws it in the muted 14sp style
        // under the title.
        button.setText(measurement("", title, "\n" + detail));
        button.setTextColor(ink);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(13), dp(9), dp(13), dp(9));
        button.setBackground(clickBackground(surface, 12, true));
        return button;
    }

    /**
     * One card per vehicle with name, active badge, model, maintenance interval and record
     * summary, plus an edit button.
     */
    private void showVehicles() {
        LinearLayout page = scroll();
        for (FuelStore.VehicleData data : garage) {
            FuelStore.Vehicle vehicle = data.vehicle();
            LinearLayout item = row();
            item.setPadding(dp(14), dp(12), dp(12), dp(12));
            item.setBackground(panel(surface, 18, true));
            LinearLayout text = column();
            text.addView(label(vehicle.name(), 18, ink, true));
            if (vehicle.id().equals(activeVehicleId)) {
                TextView badge = label("当前车辆", 14, accent, true);
                badge.setPadding(dp(7), dp(2), dp(7), dp(2));
                badge.setBackground(panel(soft, 10));
                badge.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                append(text, badge, 3);
            }
            // A model line is shown only when brand is non-empty; a maintenance interval of 0
            // counts as not set.
            String model = vehicle.brand().isEmpty() ? "车型未设置"
                    : vehicle.brand() + " " + vehicle.model();
            String maintenance = vehicle.maintenanceKm() == 0 ? "保养间隔未设置"
                    : "每 " + FuelLog.kilometers(vehicle.maintenanceKm()) + " km 保养";
            append(text, label(model + " · " + maintenance, 14, muted, false), 4);
            List<FuelLog.Entry> records = data.entries();
            String summary = records.isEmpty() ? "暂无加油记录"
                    : FuelLog.totals(records).count() + " 条加油记录 · 总里程 "
                    + FuelLog.kilometers(records.get(records.size() - 1).odometer()) + " km";
            append(text, label(summary, 14, muted, false), 3);
            item.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button edit = button("编辑", false, () -> editVehicle(vehicle));
            edit.setContentDescription("编辑 " + vehicle.name());
            edit.setBackground(clickBackground(background, 10, false));
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            editParams.setMarginStart(dp(8));
            item.addView(edit, editParams);
            append(page, item, page.getChildCount() == 0 ? 0 : 10);
        }
    }

    /**
     * A null initial vehicle opens the editor for a new vehicle.
     */
    private void editVehicle(FuelStore.Vehicle initial) {
        if (!busy && loaded) new VehicleEditor(this, initial).show();
    }

    /** 先写入并读回车辆状态，成功后再关闭对话框；失败时执行 restore。 */
    void saveVehicle(FuelStore.Vehicle vehicle, boolean existing, Runnable close, Runnable restore) {
        // Writes and then reads the garage back inside one disk job. A new vehicle is selected
        // only after setGarage, so its id is already in the garage when selectVehicle looks it up.
        disk(() -> {
            store.saveVehicle(vehicle, existing);
            return store.garage();
        }, list -> {
            setGarage(list);
            if (!existing) selectVehicle(vehicle.id());
            close.run();
            render();
        }, restore);
    }

    /**
     * Same flow as saveVehicle: close runs only after a successful write and reload, restore runs
     * on failure.
     */
    void saveMaintenance(String vehicleId, long odometer, long interval,
                         Runnable close, Runnable restore) {
        disk(() -> {
            store.saveMaintenance(vehicleId, odometer, interval);
            return store.garage();
        }, list -> {
            setGarage(list);
            close.run();
            render();
        }, restore);
    }

    /**
     * -1 signals that the active vehicle has no entries.
     */
    long latestOdometer() {
        return entries.isEmpty() ? -1 : entries.get(entries.size() - 1).odometer();
    }

    /**
     * A null entry opens an empty editor for a new record; baseline entries cannot be edited and
     * only show a notice.
     */
    private void openEditor(FuelLog.Entry entry) {
        if (editor != null || busy || !loaded) return;
        if (entry != null && entry.baseline()) {
            notice("这是初始里程起点，金额和油量未计入统计。");
            return;
        }
        editor = new EntryEditor(this, entry);
        presentEditor();
    }

    /**
     * Shows the current editor as a bottom-aligned dialog filling the width; used both for new
     * editors and for drafts restored in onCreate.
     */
    private void presentEditor() {
        Dialog dialog = new Dialog(this);
        editorDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(editor.view());
        // Clears the fields only if this dialog is still the current one, so a late dismissal of
        // an older dialog cannot drop a newer editor.
        dialog.setOnDismissListener(value -> {
            if (editorDialog == dialog) {
                editorDialog = null;
                editor = null;
            }
        });
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        // 打开时隐藏键盘，键盘出现时调整窗口大小。
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // Width is set after show, so the dialog spans the full screen width at content height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    void closeEditor() {
        // Ignored while a disk job runs, so the editor cannot be closed in the middle of a save or
        // delete.
        if (busy) return;
        Dialog dialog = editorDialog;
        if (dialog != null) {
            // 先分离再 dismiss，避免系统关闭回调把刚清空的新编辑器误判为当前编辑器。
            editorDialog = null;
            editor = null;
            dialog.dismiss();
        }
    }

    /**
     * The vehicle id is taken now, so the write goes to the vehicle that was active when the user
     * saved.
     */
    void save(FuelLog.Entry entry, Button saveButton) {
        if (busy) return;
        saveButton.setEnabled(false);
        Dialog dialog = editorDialog;
        // During the write the dialog cannot be cancelled and the button is disabled; the failure
        // callback undoes both.
        if (dialog != null) dialog.setCancelable(false);
        String vehicleId = activeVehicleId;
        disk(() -> {
            store.save(vehicleId, entry);
            return store.garage();
        }, list -> {
            setGarage(list);
            timelineEnd = Double.NaN;
            // closeEditor works here because disk cleared busy before calling this callback.
            closeEditor();
            render();
            notice("已保存加油记录。");
        }, () -> {
            saveButton.setEnabled(true);
            Dialog current = editorDialog;
            if (current != null) current.setCancelable(true);
        });
    }

    /**
     * The vehicle is captured when the dialog is built; a failed delete only shows the error
     * notice from disk.
     */
    void confirmDelete(String id) {
        if (busy) return;
        String vehicleId = activeVehicleId;
        new AlertDialog.Builder(this)
                .setTitle("删除这条加油记录？")
                .setMessage("删除后，相关油耗和花费会重新计算。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> disk(() -> {
                    store.delete(vehicleId, id);
                    return store.garage();
                }, list -> {
                    setGarage(list);
                    closeEditor();
                    render();
                    notice("已删除加油记录。");
                }, () -> {}))
                .show();
    }

    private void dataMenu() {
        if (busy || !loaded) return;
        String vehicleName = garage.get(activeVehicleIndex()).vehicle().name();
        new AlertDialog.Builder(this)
                .setTitle("导出与备份 · " + vehicleName)
                .setItems(new String[]{"导出当前车辆 CSV", "导出当前车辆 JSON", "导入 JSON 或 CSV 到当前车辆"}, (dialog, which) -> {
                    if (which == 0) pickFile(CSV_REQUEST, "text/csv",
                            "加油账本-" + LocalDate.now() + ".csv");
                    if (which == 1) pickFile(BACKUP_REQUEST, "application/json",
                            "加油账本备份-" + LocalDate.now() + ".json");
                    if (which == 2) pickFile(RESTORE_REQUEST, "*/*", null);
                })
                .show();
    }

    /**
     * Restore opens an existing document, exports create a new one; the target vehicle is stored
     * before launch and cleared again if no picker exists.
     */
    private void pickFile(int request, String type, String name) {
        Intent intent = new Intent(request == RESTORE_REQUEST
                ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name);
        fileVehicleId = activeVehicleId;
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException missing) {
            fileVehicleId = null;
            notice("设备上找不到文件选择器。");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CSV_REQUEST && request != BACKUP_REQUEST && request != RESTORE_REQUEST) return;
        // 使用发起文件选择时的车辆，切换车辆不会影响导入导出的目标。
        String vehicleId = fileVehicleId;
        // Cleared on every result, including a cancel, so a later result cannot reuse an old
        // target.
        fileVehicleId = null;
        if (result != RESULT_OK || data == null || data.getData() == null || vehicleId == null) return;
        handleFileWhenReady(request, data.getData(), vehicleId);
    }

    /**
     * Runs the import or export once no other disk job is in flight, checking again every 100 ms
     * because disk would drop a request made while busy.
     */
    private void handleFileWhenReady(int request, Uri uri, String vehicleId) {
        if (isDestroyed() || isFinishing()) return;
        if (busy) {
            // 仍有磁盘任务在进行，稍后重试。
            root.postDelayed(() -> handleFileWhenReady(request, uri, vehicleId), 100);
            return;
        }
        if (request == RESTORE_REQUEST) {
            disk(() -> {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("Unable to open backup");
                    FuelFiles.ImportData data = FuelFiles.read(input);
                    // The store returns how many entries it added; the rest of the file's entries
                    // are reported as skipped.
                    int added = store.restore(vehicleId, data);
                    return new RestoreResult(store.garage(), added, data.entries().size() - added);
                }
            }, restored -> {
                setGarage(restored.garage());
                timelineEnd = Double.NaN;
                render();
                notice("已导入 " + restored.added() + " 条，跳过已有记录 " + restored.skipped() + " 条。");
            }, () -> {});
        } else if (request == CSV_REQUEST || request == BACKUP_REQUEST) {
            disk(() -> {
                // 在磁盘线程读取要导出的记录快照。
                List<FuelLog.Entry> snapshot = store.entries(vehicleId);
                // Mode "wt" truncates, so writing over an existing, longer file leaves no old tail
                // behind.
                try (OutputStream raw = getContentResolver().openOutputStream(uri, "wt")) {
                    if (raw == null) throw new IOException("Unable to open output");
                    // The inner writer closes first, which flushes the UTF-8 text before the raw
                    // stream closes.
                    try (OutputStreamWriter writer = new OutputStreamWriter(raw,
                            StandardCharsets.UTF_8)) {
                        if (request == CSV_REQUEST) FuelFiles.writeCsv(writer, snapshot);
                        else FuelFiles.writeBackup(writer, snapshot);
                    }
                }
                return snapshot.size();
            }, count -> notice("已导出 " + count + " 条记录。"), () -> {});
        }
    }

    private record RestoreResult(List<FuelStore.VehicleData> garage, int added, int skipped) {
    }

    void notice(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * fillViewport stretches short content to the full height; with clipToPadding off, content
     * scrolls under the padding.
     */
    ScrollView scroller(LinearLayout content) {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return scroller;
    }

    /**
     * Adds a padded scrolling column to root with weight 1, so it fills the height between header
     * and navigation.
     */
    private LinearLayout scroll() {
        LinearLayout content = column();
        content.setPadding(dp(20), 0, dp(20), dp(10));
        root.addView(scroller(content), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return content;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal, the LinearLayout default orientation, with children centered vertically.
     */
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    LinearLayout card(int color) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(panel(color, 20, true));
        return card;
    }

    /**
     * Height MATCH_PARENT makes the metric cards in one row share the same height; only cards
     * after the first get an 8dp start margin.
     */
    private void addMetric(LinearLayout parent, String title, CharSequence value, int color, TextView footer) {
        LinearLayout metric = card(surface);
        metric.addView(label(title, 15, muted, false));
        metric.addView(label(value, 26, color, true));
        metric.addView(footer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        if (parent.getChildCount() > 0) params.setMarginStart(dp(8));
        parent.addView(metric, params);
    }

    void addFact(LinearLayout parent, String title, CharSequence value, int color) {
        LinearLayout fact = column();
        fact.setPadding(dp(4), dp(3), dp(4), dp(3));
        fact.addView(label(title, 14, muted, false));
        fact.addView(label(value, 15, color, true));
        parent.addView(fact, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    View divider() {
        View line = new View(this);
        line.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        line.setBackgroundColor(stroke);
        return line;
    }

    /**
     * Replaces the divider's layout params with a copy inset 15dp on both sides.
     */
    private View insetDivider() {
        View line = divider();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        params.setMargins(dp(15), 0, dp(15), 0);
        line.setLayoutParams(params);
        return line;
    }

    /** 以指定的上边距（dp）追加子 View，保留其已有的 LinearLayout 布局参数。 */
    void append(LinearLayout parent, View child, int topMargin) {
        // Keeps the child's own LinearLayout params and only changes the top margin on that same
        // object; other children get full width and wrap height.
        ViewGroup.LayoutParams current = child.getLayoutParams();
        LinearLayout.LayoutParams params = current instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) current : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(child, params);
    }

    /**
     * A dash is returned plain with no unit, so empty values do not read "— km".
     */
    CharSequence measure(String value, String unit) {
        if ("—".equals(value)) return value;
        return measurement("", value, " " + unit);
    }

    private CharSequence currency(String amount) {
        return measurement("¥", amount, "");
    }

    /**
     * Styles prefix and suffix as units, muted and 14sp, and leaves the value in the view's own
     * style. Example: currency("12.50") gives "¥12.50" with only "¥" styled.
     */
    private CharSequence measurement(String prefix, String value, String suffix) {
        SpannableString text = new SpannableString(prefix + value + suffix);
        styleUnit(text, 0, prefix.length());
        styleUnit(text, prefix.length() + value.length(), text.length());
        return text;
    }

    private void styleUnit(SpannableString text, int start, int end) {
        // Empty prefix or suffix ranges are skipped, so no zero-length span is added.
        if (start == end) return;
        text.setSpan(new ForegroundColorSpan(muted), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(Math.round(textPx(14))), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    TextView label(CharSequence text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // Sizes below MIN_TEXT_SP are raised, e.g. a request for 13 renders at 14sp.
        view.setTextSize(Math.max(MIN_TEXT_SP, size));
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    Drawable iconDrawable(int icon, int color, int size) {
        // mutate() gives the drawable its own state, so the tint does not reach other users of the
        // same resource; bounds are set because setCompoundDrawables uses them as given.
        Drawable drawable = getDrawable(icon).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    ImageButton iconButton(String description, int icon, boolean filled, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setContentDescription(description);
        Drawable drawable = getDrawable(icon).mutate();
        drawable.setTint(filled ? Color.WHITE : muted);
        button.setImageDrawable(drawable);
        // Icon size: 26dp when filled, 19dp for the close icon, 21dp otherwise.
        int size = dp(filled ? 26 : icon == R.drawable.ic_close ? 19 : 21);
        button.setScaleType(filled ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER);
        // 图标居中，整个按钮保持 48dp 的点击区域。
        int inset = (dp(48) - size) / 2;
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(inset, inset, inset, inset);
        button.setBackground(clickBackground(filled ? PRIMARY : Color.TRANSPARENT, 24, false));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    Button button(String text, boolean filled, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(filled ? Color.WHITE : accent);
        // Both the TextView and the View minimum sizes are set, since each holds its own minimum,
        // giving at least a 48dp touch target.
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Removes the default press elevation animation, so the flat custom background stays flat.
        button.setStateListAnimator(null);
        button.setBackground(clickBackground(filled ? PRIMARY : Color.TRANSPARENT, 14, false));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    RippleDrawable clickBackground(int color, int radius, boolean outlined) {
        // The white panel of the same radius serves as the ripple mask, so the ripple stays inside
        // the rounded shape.
        return new RippleDrawable(ColorStateList.valueOf(0x30274F9F), panel(color, radius, outlined),
                panel(Color.WHITE, radius));
    }

    GradientDrawable panel(int color, int radius) {
        return panel(color, radius, false);
    }

    GradientDrawable panel(int color, int radius, boolean outlined) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (outlined) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /** 上方与下方分别使用不同圆角半径（dp）。 */
    GradientDrawable corners(int color, int top, int bottom) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float topRadius = dp(top);
        float bottomRadius = dp(bottom);
        // GradientDrawable takes x and y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so the first four values round the top and the last four the bottom.
        drawable.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius,
                bottomRadius, bottomRadius, bottomRadius, bottomRadius});
        return drawable;
    }

    /**
     * Converts dp to pixels with the display density, rounded to whole pixels.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    float textPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * One history or home row built once and refilled by bind, so list rows can be recycled.
     */
    private final class RecordView extends LinearLayout {
        private final TextView date, status, cost, distance, price, volume, odometer;
        private final View separator;

        RecordView() {
            super(MainActivity.this);
            setOrientation(VERTICAL);
            // Below 360dp of screen width, padding and the large text sizes shrink.
            boolean compactWidth =
                    getResources().getConfiguration().screenWidthDp < 360;
            setPadding(dp(compactWidth ? 11f : 15f), dp(14), dp(compactWidth ? 11f : 15f),
                    0);
            LinearLayout main = row();
            LinearLayout left = column();
            date = label("", 16, ink, true);
            status = label("", 14, muted, true);
            status.setPadding(dp(7), dp(2), dp(7), dp(2));
            left.addView(date);
            status.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            append(left, status, 3);
            // The column weights .83, 1.28 and 1.03 split the width between date and status,
            // distance and odometer, and cost, volume and price.
            main.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, .83f));
            LinearLayout middle = row();
            // 竖线填满当前行的高度。
            middle.setBaselineAligned(false);
            View line = new View(MainActivity.this);
            line.setBackgroundColor(stroke);
            middle.addView(line, new LinearLayout.LayoutParams(dp(1), MATCH_PARENT));
            LinearLayout details = column();
            details.setPadding(dp(compactWidth ? 7f : 10f), 0, 0, 0);
            distance = label("", compactWidth ? 16 : 17, accent, true);
            odometer = label("", 14, muted, false);
            details.addView(distance);
            append(details, odometer, 3);
            middle.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.28f);
            middleParams.setMarginStart(dp(8));
            main.addView(middle, middleParams);
            LinearLayout right = column();
            right.setGravity(Gravity.END);
            cost = label("", compactWidth ? 17 : 21, spend, true);
            volume = label("", 14, ink, true);
            price = label("", 14, ink, false);
            for (TextView view : new TextView[]{cost, volume, price}) {
                view.setGravity(Gravity.END);
                append(right, view, view == cost ? 0 : 2);
            }
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.03f);
            rightParams.setMarginStart(dp(8));
            main.addView(right, rightParams);
            addView(main);
            separator = divider();
            append(this, separator, 13);
            // New rows start with the separator hidden; the history adapter turns it on for every
            // row except the last of a month.
            showSeparator(false);
        }

        void bind(FuelLog.Entry entry) {
            date.setText(entry.day().getMonthValue() + "月" + entry.day().getDayOfMonth() + "日");
            // Label priority: baseline, then estimated, then full or not full; the color depends
            // only on full.
            status.setText(entry.baseline() ? "起点" : entry.estimated() ? "估算"
                    : entry.full() ? "加满" : "未加满");
            status.setTextColor(entry.full() ? positive : caution);
            status.setBackground(panel(entry.full() ? positiveBg : cautionBg, 10));
            cost.setText(entry.baseline() ? "—" : currency(FuelLog.money(entry.cents())));
            Mileage mileage = mileageById.get(entry.id());
            // No mileage means the oldest entry, shown as the first record instead of a distance.
            distance.setText(mileage == null ? "首笔记录"
                    : measurement("行驶 ", FuelLog.kilometers(mileage.distance()),
                    mileage.longer() ? " km ↑" : " km"));
            distance.setTextColor(mileage != null && mileage.longer() ? positive : accent);
            // A sentence is given only for longer trips so the arrow is read out; otherwise the
            // description is null and the visible text is read.
            distance.setContentDescription(mileage != null && mileage.longer()
                    ? "行驶 " + FuelLog.kilometers(mileage.distance()) + " km，比上一段更远" : null);
            volume.setText(entry.baseline() ? "初始里程"
                    : MainActivity.this.measure(FuelLog.volume(entry.milliliters()), "L"));
            odometer.setText(measurement("总里程 ", FuelLog.kilometers(entry.odometer()), " km"));
            price.setText(entry.baseline() ? ""
                    : MainActivity.this.measure(FuelLog.decimal(entry.price(), 2), "元/L"));
            // Baseline entries hide the price line and show the initial odometer label instead of
            // a volume.
            price.setVisibility(entry.baseline() ? GONE : VISIBLE);
        }

        void showSeparator(boolean visible) {
            // 隐藏时保留占位，使各行高度一致。
            separator.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }
}
