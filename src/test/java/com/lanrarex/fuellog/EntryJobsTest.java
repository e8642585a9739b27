/*
 * Drives the entry editor, the home overview, the history list and back navigation through an
 * activity started as the launcher would start it. Views are tapped by their visible text, fields
 * are typed into by content description, and each step waits for the activity's disk job to
 * finish. Every test starts from a fresh launch in start(). Results are checked on screen, through
 * toasts, and by reading the default vehicle's entries through a second FuelStore, which is closed
 * after each test.
 */
package com.lanrarex.fuellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 to 6 and 14: entries, home, history and back, driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
    /**
     * Kept so a test can recreate the activity; after recreate, app must be read again from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private FuelStore store;

    @Before
    public void start() {
        controller = App.start();
        app = controller.get();
        // A separate handle on the same database lets tests see what the activity stored.
        store = new FuelStore(app);
    }

    @After
    public void close() {
        store.close();
    }

    /**
     * The tests index this list as oldest first, so get(0) is the 1000 km entry in every test that
     * adds two.
     */
    private List<FuelLog.Entry> stored() {
        return store.entries(FuelStore.DEFAULT_VEHICLE);
    }

    /**
     * Joins all visible texts with " | ", so one assertion can match a label together with its
     * neighbouring value.
     */
    private String home() {
        return App.all(App.screen(app));
    }

    @Test
    public void addEntryDerivesTheThirdAmount() {
        // Only litres and amount paid are given, so the editor marks the price as derived before
        // anything is saved.
        App.tap(app, App.screen(app), "添加加油记录");
        View editor = App.dialog();
        App.type(editor, "加油量", "40");
        App.type(editor, "实付金额", "300");
        assertTrue(App.all(editor).contains("单价 · 自动"));
        App.type(editor, "仪表总里程", "1000");
        App.find(editor, "加满").performClick();
        App.tap(app, editor, "保存记录");
        App.addEntry(app, "1500", "未加满", "", "7.5", "150");

        assertEquals("已保存加油记录。", App.toast());
        List<FuelLog.Entry> entries = stored();
        assertEquals(2, entries.size());
        // 300 paid is stored as 30000 cents and 40 L as 40000 millilitres; no price is stored. The
        // second entry gives 150 at 7.5, which derives 20 L, or 20000 ml.
        assertEquals(new FuelLog.Entry(entries.get(0).id(), LocalDate.now(), 1000, 30000, 40000, true),
                entries.get(0));
        assertEquals(20000, entries.get(1).milliliters());
        assertFalse(entries.get(1).full());
    }

    @Test
    public void editorRefusesEachMistakeAndStoresNothing() {
        // Each row holds odometer, fill choice (null leaves it unchosen), litres, price, paid and
        // the expected message. The fourth row fails because 40 × 7 = 280, not 300. The fifth
        // derives a value that is too small, and the last gives 999 × 9999.
        String[][] mistakes = {
                {"", "加满", "40", "", "300", "请输入整数公里的仪表总里程。"},
                {"1000", null, "40", "", "300", "请选择这次是否加满。"},
                {"1000", "加满", "40", "", "", "请填写加油量、单价、实付金额中的任意两项。"},
                {"1000", "加满", "40", "7", "300", "三项数值对不上，请核对，或清空一项重新计算。"},
                {"1000", "加满", "0.001", "0.001", "", "计算结果太小，请核对输入。"},
                {"1000", "加满", "999", "9999", "", "日期、总里程、金额或加油量超出范围。"},
        };
        for (String[] mistake : mistakes) {
            View editor = App.addEntry(app, mistake[0], mistake[1], mistake[2], mistake[3], mistake[4]);
            assertTrue(App.all(editor), App.all(editor).contains(mistake[5]));
            // A refused save leaves the editor open, so it is closed before the next row opens a
            // fresh one.
            app.closeEditor();
        }
        assertTrue(stored().isEmpty());

        // An earlier day with a higher reading than a stored entry is out of order.
        App.addEntry(app, "1000", "加满", "40", "", "300");
        App.tap(app, App.screen(app), "添加加油记录");
        View editor = App.dialog();
        App.find(editor, "加油日期").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // DatePickerDialog months count from zero, hence the minus one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        App.settle(app);
        App.type(editor, "仪表总里程", "2000");
        App.find(editor, "加满").performClick();
        App.type(editor, "加油量", "40");
        App.type(editor, "实付金额", "300");
        App.tap(app, editor, "保存记录");
        // Yesterday at 2000 km would come before today's 1000 km reading, so the save is refused
        // and only the first entry stays.
        assertEquals("总里程应随加油日期递增，请检查记录中的日期和里程。", App.toast());
        assertEquals(1, stored().size());
    }

    @Test
    public void editAndDeleteAnEntry() {
        App.addEntry(app, "1000", "加满", "40", "", "300");
        App.addEntry(app, "1500", "加满", "40", "", "300");
        // History rows are found by their reading with a grouping separator.
        App.tap(app, App.screen(app), "总里程 1,500");
        View editor = App.dialog();
        assertTrue(App.all(editor).startsWith("编辑加油记录"));
        App.type(editor, "实付金额", "320");
        App.tap(app, editor, "保存记录");
        assertEquals(32000, stored().get(1).cents());
        // 320 over 40 L gives 8.00 per litre, which is 0.50 above the earlier 7.50.
        assertTrue(home(), home().contains("8.00 元/L | ↑ 0.50  较上次"));

        App.tap(app, App.screen(app), "总里程 1,500");
        App.tap(app, App.dialog(), "删除这条记录");
        // Deleting asks for confirmation; the positive button confirms it.
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals("已删除加油记录。", App.toast());
        assertEquals(1, stored().size());
        // One full fill closes no cycle, yet it still counts as a fill with its 300 spent.
        assertTrue(home(), home().contains("等待两次加满记录"));
        assertTrue(home(), home().contains("¥300.00 | 1 次加油"));
    }

    @Test
    public void draftSurvivesRecreation() {
        App.tap(app, App.screen(app), "添加加油记录");
        View editor = App.dialog();
        App.type(editor, "仪表总里程", "1234");
        App.find(editor, "未加满").performClick();
        App.type(editor, "加油量", "12.5");
        controller.recreate();
        // recreate builds a new activity instance, so the old reference would be stale.
        app = controller.get();
        App.settle(app);
        String restored = App.all(App.dialog());
        assertTrue(restored, restored.contains("仪表总里程 | 1234"));
        assertTrue(restored, restored.contains("加油量 | 12.5"));
        assertTrue(restored, restored.contains("未加满也可以记"));
    }

    @Test
    public void homeShowsTheOverview() {
        App.addEntry(app, "1000", "加满", "40", "", "300");
        App.addEntry(app, "1500", "加满", "40", "", "300");
        App.addEntry(app, "2000", "未加满", "20", "8", "");
        App.addEntry(app, "2400", "加满", "30", "", "240");
        App.addEntry(app, "2900", "加满", "40", "", "320");
        // The pooled figure comes from the two earlier cycles: 90 L over 1400 km is 6.43 per 100
        // km, and 8.00 against it is about +24%. Spending is 300 + 300 + 160 + 240 + 320 = 1320
        // over five fills. The latest price, 320 / 40 = 8.00, matches the previous 240 / 30, so it
        // reads as unchanged.
        String home = home();
        // Cycles 8.00, 50 L over 900 km and 8.00: the latest against the pooled 6.43 before it.
        for (String part : new String[] {"8.00\u00a0L/100\u00a0km | 2.44 | 历史基准 6.43 · +24% | 油耗偏高",
                "本月花费 | ¥1320.00 | 5 次加油", "最近实际油价 | 8.00 元/L | 持平  较上次",
                "总里程 2,900", "总里程 2,400", "总里程 2,000", "总览 | ＋ | 管理"})
            assertTrue(home, home.contains(part));
        // Home lists only the three newest entries.
        assertFalse(home, home.contains("总里程 1,500"));
        App.tap(app, App.screen(app), "管理");
        assertTrue(home(), home().contains("综合趋势"));
        App.tap(app, App.screen(app), "总览");
        assertTrue(home(), home().contains("最近一段油耗"));
    }

    @Test
    public void historyListsEveryEntryAndKeepsItsPlace() {
        // Twelve full fills, 400 km apart, run from 1000 to 5400 km.
        for (int i = 0; i < 12; i++) App.addEntry(app, Integer.toString(1000 + 400 * i), "加满", "30", "", "240");
        App.tap(app, App.screen(app), "全部记录");
        ListView list = App.views(App.screen(app), ListView.class).get(0);
        // The list has one more row than there are entries, and position 1 holds the newest entry.
        assertEquals(13, list.getCount());
        assertEquals(5400, ((FuelLog.Entry) entry(list, 1)).odometer());
        list.setSelection(8);
        App.settle(app);
        // Position p shows 5400 - 400 × (p - 1), so position 8 opens the 2600 km entry.
        list.performItemClick(list.getChildAt(0), 8, 8);
        App.settle(app);
        assertTrue(App.all(App.dialog()).contains("仪表总里程 | 2600"));
        App.tap(app, App.dialog(), "保存记录");
        ListView shown = App.views(App.screen(app), ListView.class).get(0);
        // Saving brings the list back at the same scroll position.
        assertEquals(8, shown.getFirstVisiblePosition());
        assertTrue(App.all(shown), App.all(shown).contains("行驶 400 km"));
    }

    /**
     * List rows wrap their entry behind a private entry() accessor, which is reached by
     * reflection.
     */
    private static Object entry(ListView list, int position) {
        try {
            Object row = list.getItemAtPosition(position);
            var accessor = row.getClass().getDeclaredMethod("entry");
            accessor.setAccessible(true);
            return accessor.invoke(row);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backClosesEditorThenReturnsHomeThenLeaves() {
        App.tap(app, App.screen(app), "添加加油记录");
        app.onBackPressed();
        App.settle(app);
        // The first back closes the open editor, not the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        App.tap(app, App.screen(app), "管理");
        App.tap(app, App.screen(app), "车辆管理");
        app.onBackPressed();
        // From vehicle management, back returns to the 管理 tab, then to home, and only a third back
        // finishes the activity.
        assertTrue(home(), home().startsWith("管理"));
        app.onBackPressed();
        assertTrue(home(), home().startsWith("加油账本"));
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
