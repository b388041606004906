/*
 * Follows the weight from scan to screen: confirming the named scale, joining frames that arrive
 * in pieces and dropping malformed ones. It also covers recording and erasing totals, switching
 * between kilograms and pounds, asking for calibration on NaN readings and the watchdog's wait
 * dialog. Finally it checks that the GATT link is closed when the activity ends, when the scale
 * drops it, or when the app comes back. scale.silent stops the scale's own frames, so only frames
 * sent by hand arrive.
 */
package com.obtenor.project.loadcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScaleJobsTest extends ScaleTestBase {

    @Test
    public void scanConnectAndLiveWeight() throws Exception {
        launch("UMS201");
        tap("Kilogram");
        tap("OK");
        waitSeconds(2);
        assertEquals("Please confirm the device | Connect to UMS201 | EXIT | CONNECT", dialog());
        tap("CONNECT");
        scale.load = 1234;
        waitSeconds(3);
        // The load of 1234 is expected as 1230 kg, just as 205 is expected as 210 later.
        assertEquals("1230 kg", shown(R.id.singleText));
    }

    @Test
    public void scaleWithOtherNameIsNotOfferedAndExitFinishes() throws Exception {
        launch("HC-08");
        tap("Kilogram");
        tap("OK");
        waitSeconds(3);
        // A scale named HC-08 gets no confirm dialog, so only the wait shows; renamed JDY-18 it is
        // offered, and its EXIT finishes the app.
        assertEquals("Please wait...", dialog());
        scale.setName("JDY-18");
        waitSeconds(2);
        tap("EXIT");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framesSplitOverNotificationsAreJoinedAndMalformedOnesDropped() throws Exception {
        connect("Kilogram");
        scale.load = 205;
        scale.split = true;
        waitSeconds(1);
        assertEquals("210 kg", shown(R.id.singleText));
        scale.silent = true;
        // Each frame is malformed: two fields, a non-numeric first field, no opening bracket, or
        // no brackets at all. None of them may change the 210 kg shown.
        for (String frame : new String[] {"<12,500>", "<abc,500,4.1>", "0,4.1>", "hello"}) {
            scale.send(frame + "\r\n");
        }
        waitSeconds(1);
        assertEquals("210 kg", shown(R.id.singleText));
        // The pieces join into <7,1234,4.1>, which reads as 1230 kg like a live load of 1234.
        for (String fragment : new String[] {"<7,12", "3", "4,4.1>\r\n"}) {
            scale.send(fragment);
        }
        waitSeconds(1);
        assertEquals("1230 kg", shown(R.id.singleText));
        // Text without brackets is ignored with no toast, while a bracketed CMD reply with an
        // unknown word asks for a retry.
        scale.send("nodefine");
        waitSeconds(1);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        scale.send("<CMD,nodefine>");
        waitSeconds(1);
        assertEquals("Please retry again!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordAddsTheWeightWithAClickAndEraseClears() throws Exception {
        connect("Kilogram");
        scale.load = 500;
        waitSeconds(1);
        tap("button");
        // The first tap records the 500 kg reading and plays the key sound; the second makes the
        // total 1000 kg.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.keySound).getState());
        tap("button");
        assertEquals("1000 kg", shown(R.id.totalText));
        menu("Erase");
        assertEquals("0 kg", shown(R.id.totalText));
    }

    @Test
    public void kilogramReadingsShownInPoundsAfterImperialSetting() throws Exception {
        connect("Kilogram");
        scale.load = 100;
        waitSeconds(1);
        tap("button");
        menu("Settings");
        tap("Imperial");
        tap("OK");
        // Readings stay in kilograms and are shown converted at about 2.2046 lb per kg, rounded.
        // So 100 kg gives 220 lb, and the 200 kg total is 440.9 lb, shown as 441.
        assertEquals("220 lb", shown(R.id.singleText));
        assertEquals("220 lb", shown(R.id.totalText));
        tap("button");
        assertEquals("441 lb", shown(R.id.totalText));
        scale.load = 200;
        waitSeconds(1);
        assertEquals("441 lb", shown(R.id.singleText));
    }

    @Test
    public void poundReadingsShownInKilogramsAfterMetricSetting() throws Exception {
        connect("Pound");
        scale.load = 1230;
        waitSeconds(1);
        assertEquals("1230 lb", shown(R.id.singleText));
        tap("button");
        menu("Settings");
        tap("Metric");
        tap("OK");
        // 1230 lb divided by about 2.2046 is 557.9, shown as 558 kg; two records of it make 1116.
        assertEquals("558 kg", shown(R.id.singleText));
        assertEquals("558 kg", shown(R.id.totalText));
        tap("button");
        assertEquals("1116 kg", shown(R.id.totalText));
    }

    @Test
    public void nanWeightAsksForCalibrationOnce() throws Exception {
        connect("Kilogram");
        scale.nan = true;
        waitSeconds(1);
        assertEquals("Announce | Please doing calibration | OK", dialog());
        tap("OK");
        waitSeconds(2);
        // NaN still arrives for two more seconds, yet no second announcement shows.
        assertEquals("", dialog());
    }

    @Test
    public void allNanFrameAsksForCalibration() throws Exception {
        connect("Kilogram");
        scale.silent = true;
        scale.send("<nan,nan,nan>\r\n");
        waitSeconds(1);
        assertEquals("Announce | Please doing calibration | OK", dialog());
    }

    @Test
    public void nanAsJavaSpellsItAsksForCalibration() throws Exception {
        connect("Kilogram");
        scale.silent = true;
        scale.send("<5,NaN,4.1>\r\n");
        waitSeconds(1);
        assertEquals("Announce | Please doing calibration | OK", dialog());
    }

    @Test
    public void watchdogShowsWaitImageWithoutDataAndHidesItWhenDataFlows() throws Exception {
        connect("Kilogram");
        scale.silent = true;
        // 61 silent seconds let the watchdog show the wait dialog, and 31 seconds of data hide it
        // again.
        waitSeconds(61);
        assertTrue(LoadCellActivity.waitDialog.isShowing());
        scale.silent = false;
        waitSeconds(31);
        assertFalse(LoadCellActivity.waitDialog.isShowing());
    }

    @Test
    public void closeStopsListeningClosesGattAndStopsWatchdog() throws Exception {
        connect("Kilogram");
        BluetoothGatt gatt = shadowOf(LoadCellSettings.getDevice()).getBluetoothGatts().get(0);
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(gatt).isClosed());
        // No message 0 stays queued on watchdogHandler after destroy.
        assertFalse(LoadCellActivity.watchdogHandler.hasMessages(0));
        scale.load = 700;
        waitSeconds(2);
        // The display still shows the 0 kg read before closing, so the load of 700 never reached
        // it.
        assertEquals("0 kg", ((TextView) activity.findViewById(R.id.singleText)).getText().toString());
    }

    @Test
    public void linkDroppedByTheScaleIsClosed() throws Exception {
        connect("Kilogram");
        BluetoothGatt gatt = shadowOf(LoadCellSettings.getDevice()).getBluetoothGatts().get(0);
        scale.drop();
        waitSeconds(1);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void comingBackClosesTheOldLinkAndConnectsAgain() throws Exception {
        connect("Kilogram");
        BluetoothGatt gatt = shadowOf(LoadCellSettings.getDevice()).getBluetoothGatts().get(0);
        // Coming back shows the unit dialog again; its OK starts a new scan, which closes the old
        // GATT before offering the scale.
        controller.pause().stop().restart().resume();
        tap("OK");
        waitSeconds(2);
        assertTrue(shadowOf(gatt).isClosed());
        tap("CONNECT");
        scale.load = 300;
        waitSeconds(3);
        assertEquals("300 kg", shown(R.id.singleText));
    }
}
