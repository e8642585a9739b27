/*
 * Launches the app through its launcher entry and checks that the home screen's texts include the
 * title, the default vehicle and each home card heading.
 */
package com.lanrarex.fuellog;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHomeWithDefaultVehicle() {
        List<String> texts = App.texts(App.screen(App.start().get()));
        assertTrue(texts.toString(), texts.containsAll(List.of(
                "加油账本", "默认车辆", "最近一段油耗", "本月花费", "保养提醒", "最近加油")));
    }
}
