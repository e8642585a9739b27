/*
 * Checks the maintenance reminder card two ways: card builds a MaintenanceReminder for a throwaway
 * vehicle from a last-service reading, an interval and a current odometer, while the edit test
 * drives the reminder dialog on the launched activity and then reads the stored garage to confirm
 * that refused input saved nothing.
 */
package com.lanrarex.fuellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceReminderTest {
    /**
     * Returns the card's texts as one " | "-joined string, so a whole state can be compared at
     * once.
     */
    private static String card(MainActivity app, Long last, long interval, long current) {
        return App.all(new MaintenanceReminder(app,
                new FuelStore.Vehicle("v", "v", "", "", interval, last), current));
    }

    @Test
    public void statesFollowTheReminderAndTheOdometer() {
        MainActivity app = App.start().get();
        // A zero interval with a known last service, and a missing last service with a valid
        // interval, both fall back to the setup state.
        assertEquals("保养提醒 | 设置 | 填写上次保养里程和间隔 | 上次 未设置 | 下次 待计算", card(app, 500L, 0, 1000));
        assertEquals("保养提醒 | 设置 | 填写上次保养里程和间隔 | 上次 未设置 | 下次 待计算", card(app, null, 5000, 1000));
        // A reading below the last service counts as no travel since it.
        assertTrue(card(app, 5000L, 3000, 1000).contains("还剩 3,000\u00a0km"));
    }

    @Test
    public void editRefusesBadNumbersAndKeepsTheDialogOpen() {
        MainActivity app = App.start().get();
        App.tap(app, App.screen(app), "设置保养提醒");
        List<EditText> fields = App.views(App.dialog(), EditText.class);
        fields.get(0).setText("10000000");
        fields.get(1).setText("5000");
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入有效的总里程。", String.valueOf(fields.get(0).getError()));
        fields.get(0).setText("500");
        fields.get(1).setText("0");
        App.press(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入大于 0 的整数保养间隔。", String.valueOf(fields.get(1).getError()));
        // Both refusals leave the dialog open, and the store below shows that no last-service
        // value was written.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        try (FuelStore store = new FuelStore(app)) {
            assertNull(store.garage().get(0).vehicle().lastMaintenanceKm());
        }
    }
}
