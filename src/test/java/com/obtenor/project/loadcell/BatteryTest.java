/*
 * Checks how the app reacts to the battery voltage in the scale's frames: the toolbar battery
 * image, the low-battery and damaged-battery dialogs with their sounds, and the voltage toast from
 * the menu and the battery icon. Each test connects in kilograms, sets scale.volts, then advances
 * time so the app's repeated check sees the new voltage.
 */
package com.obtenor.project.loadcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import scale.ScaleConsole;

/** The app's System.currentTimeMillis() follows the host clock here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obtenor.project.loadcell")
public class BatteryTest extends ScaleTestBase {

    @Test
    public void lowBatteryNotifiesAndRecoversAboveThreePointNine() throws Exception {
        connect("Kilogram");
        scale.volts = 3.6f;
        // At 3.6 V it takes this 61-second wait for the low-battery notice to show, while the
        // damage case below shows within 11 seconds.
        waitSeconds(61);
        assertEquals("batterywarn", ScaleConsole.battery(activity));
        assertEquals("Notify Message | Battery Capacity is going to dry", dialog());
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.batteryMonitor.notifySound).getState());
        // 3.8 V is above the 3.6 V that warned yet still shows batterywarn. As the test name says,
        // the image only returns to batterylevel above 3.9 V, which 4.0 V reaches.
        scale.volts = 3.8f;
        waitSeconds(1);
        assertEquals("batterywarn", ScaleConsole.battery(activity));
        scale.volts = 4.0f;
        waitSeconds(1);
        assertEquals("batterylevel", ScaleConsole.battery(activity));
        menu("Battery");
        assertEquals("Battery Voltage:4.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryIconInTheToolbarShowsTheVoltageOnceConnected() throws Exception {
        launch("UMS201");
        tap("activity_main_battery_menu_item");
        // Before any scale is connected, the battery icon only toasts the disconnected message.
        assertEquals("Bluetooth connection is diabled, \n Please re-connect", ShadowToast.getTextOfLatestToast());
        pickUnitAndConnect("Kilogram");
        tap("activity_main_battery_menu_item");
        // 4.1 is the voltage the scale reports when the test sets none.
        assertEquals("Battery Voltage:4.1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void damagedBatteryWarnsAndOkFinishes() throws Exception {
        connect("Kilogram");
        scale.volts = 3.4f;
        waitSeconds(11);
        assertEquals("batterydamage", ScaleConsole.battery(activity));
        assertEquals("Warning Message | Battery Capacity is too low to active | OK", dialog());
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.batteryMonitor.damageSound).getState());
        tap("OK");
        assertTrue(activity.isFinishing());
    }
}
