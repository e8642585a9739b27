/*
 * Drives the vehicle and reminder flows through the real activity: each test starts the app fresh,
 * taps through the manage screens, fills dialog fields by their index and presses the dialog's
 * buttons, then asserts on the home screen's " | "-joined texts. The shared helpers chain in
 * order: tap opens a dialog, choose sets spinners and settles, and press saves, so each later step
 * sees what the earlier ones did to the store and the screen.
 */
package com.lanrarex.fuellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7 to 9: vehicles, switching between them and the maintenance reminder. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
    /**
     * Kept alongside the activity so a test can drive the full pause, stop and destroy sequence
     * before relaunching.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before
    public void start() {
        controller = App.start();
        app = controller.get();
    }

    private String screen() {
        return App.all(App.screen(app));
    }

    /**
     * Settling after the selection lets the spinner's listener run, so dependent fields such as
     * the interval are filled before the test reads them.
     */
    private void choose(View form, int spinner, int position) {
        App.views(form, Spinner.class).get(spinner).setSelection(position);
        App.settle(app);
    }

    /**
     * Picks position 1 in the first two spinners, which yields the 本田 CGX150 vehicle that
     * addAndEditVehicles checks on screen.
     */
    private void addHonda() {
        App.tap(app, App.screen(app), "管理");
        App.tap(app, App.screen(app), "车辆管理");
        App.tap(app, App.screen(app), "添加车辆");
        View form = App.dialog();
        choose(form, 0, 1);
        choose(form, 1, 1);
        App.press(app, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void addAndEditVehicles() {
        App.tap(app, App.screen(app), "管理");
        App.tap(app, App.screen(app), "车辆管理");
        App.tap(app, App.screen(app), "添加车辆");
        View form = App.dialog();
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        // Saving with nothing chosen shows the error inside the form instead of closing it, so the
        // same form is reused below.
        assertTrue(App.all(form).contains("请输入车辆品牌和型号。"));
        choose(form, 0, 1);
        choose(form, 1, 1);
        // The third text field is the interval, and choosing the model has already filled it with
        // 3000.
        EditText interval = App.views(form, EditText.class).get(2);
        assertEquals("3000", interval.getText().toString());
        interval.setText("0");
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.all(form).contains("请输入大于 0 的整数保养间隔。"));
        interval.setText("3000");
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(), screen().contains("本田 CGX150 | 当前车辆 | 本田 CGX150 · 每 3,000 km 保养"));

        App.tap(app, App.screen(app), "编辑 默认车辆");
        form = App.dialog();
        assertTrue(App.all(form).startsWith("编辑车辆"));
        choose(form, 0, 2);
        choose(form, 1, 1);
        // The fourth text field is the name; giving it the new vehicle's name triggers the
        // duplicate check.
        EditText name = App.views(form, EditText.class).get(3);
        name.setText("本田 CGX150");
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        // A duplicate name is refused with a toast while the dialog stays open.
        assertEquals("已存在同名车辆。", App.toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With the name cleared, the saved vehicle shows its brand and model as its name, with a
        // 10,000 km interval.
        name.setText("");
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(), screen().contains("丰田 凯美瑞 | 丰田 凯美瑞 · 每 10,000 km 保养"));
    }

    @Test
    public void swipedVehicleOutlivesRestart() {
        addHonda();
        // Two back presses return from vehicle management and the manage screen to home, where the
        // entry is added for the new vehicle.
        app.onBackPressed();
        app.onBackPressed();
        App.addEntry(app, "1000", "加满", "40", "", "300");
        VehicleCarousel carousel = App.views(App.screen(app), VehicleCarousel.class).get(0);
        long time = SystemClock.uptimeMillis();
        int width = carousel.getWidth();
        // A slow drag to the right, past half a card, back to the first vehicle.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 40 + width * 3 / 5}, {MotionEvent.ACTION_UP, 40 + width * 3 / 5}})
            carousel.dispatchTouchEvent(MotionEvent.obtain(time, time += 400, step[0], step[1], 100, 0));
        App.settle(app);
        // The entry belongs to the new vehicle, so after swiping back the default vehicle shows
        // zero spending this month.
        assertTrue(screen(), screen().contains("| 默认车辆 | 本月花费 | ¥0.00"));

        // Relaunching after destroy checks that the swiped-to vehicle is the one restored, not
        // only the one shown.
        controller.pause().stop().destroy();
        app = App.start().get();
        assertTrue(screen(), screen().contains("| 默认车辆 | 本月花费 | ¥0.00"));
    }

    @Test
    public void maintenanceReminderFollowsTheOdometer() {
        assertTrue(screen(), screen().contains("保养提醒 | 设置 | 填写上次保养里程和间隔 | 上次 未设置 | 下次 待计算"));
        App.tap(app, App.screen(app), "设置保养提醒");
        List<EditText> fields = App.views(App.dialog(), EditText.class);
        fields.get(0).setText("500");
        fields.get(1).setText("5000");
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(), screen().contains("保养提醒 | 编辑 | 等待总里程记录 | 上次 500\u00a0km | 下次 5,500\u00a0km"));
        // With a last service at 500 and an interval of 5000 the next service is at 5500: a
        // reading of 1000 leaves 4,500, 5500 hits it exactly and 6000 is 500 past.
        String[][] steps = {{"1000", "还剩 4,500\u00a0km"}, {"5500", "已到保养里程"}, {"6000", "已超 500\u00a0km"}};
        for (String[] step : steps) {
            App.addEntry(app, step[0], "加满", "40", "", "300");
            assertTrue(screen(), screen().contains("编辑 | " + step[1]));
        }
    }

    @Test
    public void maintenanceFormUnlocksWhileAnImportRuns() throws Exception {
        // A pipe with no writer yet holds the import open on the disk thread, as a slow file does.
        File pipe = new File(Files.createTempDirectory("fuel").toFile(), "slow.csv");
        // Needs a system mkfifo; a nonzero exit fails here before any import starts.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        App.tap(app, App.screen(app), "管理");
        App.answerPicker(app, 2, pipe);
        boolean unlocked;
        try {
            app.onBackPressed();
            App.find(App.screen(app), "设置保养提醒").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<EditText> fields = App.views(App.dialog(), EditText.class);
            fields.get(0).setText("500");
            fields.get(1).setText("5000");
            Button save = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            save.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Recorded inside the try and asserted only after the finally, so the pipe is always
            // released and the import finishes even if a step throws.
            unlocked = save.isEnabled();
        } finally {
            // Opening the pipe for writing and closing it lets the import read an empty file.
            new FileOutputStream(pipe).close();
            App.settle(app);
        }
        assertTrue(unlocked);
        // The dialog is still open after the click during the import, and this press saves the
        // values once the import has finished.
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(), screen().contains("保养提醒 | 编辑 | 等待总里程记录 | 上次 500\u00a0km"));
    }
}
