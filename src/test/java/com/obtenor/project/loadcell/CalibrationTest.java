/*
 * Drives the scale commands behind the Zero, Calibration, Specification and Voltage menu items.
 * Each test checks the exact bracketed text the scale receives, the progress dialog, the toast on
 * the scale's answer and the reading afterwards. With scale.mute set, the scale leaves commands
 * unanswered, so after 11 seconds the app shows the fail dialog, and its Retry must send the same
 * command again.
 */
package com.obtenor.project.loadcell;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import scale.ScaleConsole;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest extends ScaleTestBase {

    @Test
    public void zeroTaresTheScale() throws Exception {
        connect("Kilogram");
        scale.load = 300;
        menu("Zero");
        tap("kbutton");
        assertEquals("<TARE>", scale.received);
        assertEquals("Running .......", dialog());
        // The first second brings the answer toast and the second a fresh weight frame, so the 300
        // load then reads 0 kg.
        waitSeconds(1);
        assertEquals("ZERO", ShadowToast.getTextOfLatestToast());
        waitSeconds(1);
        assertEquals("0 kg", shown(R.id.singleText));
    }

    @Test
    public void zeroWithoutAnswerFailsAndRetrySendsAgain() throws Exception {
        connect("Kilogram");
        scale.mute = true;
        menu("Zero");
        tap("kbutton");
        waitSeconds(11);
        assertEquals("Calibration fail!! | Please check the equipment is working well  | Exit | Retry", dialog());
        // Clearing received first means the assertion below can only pass if Retry sends the
        // command anew.
        scale.received = "";
        tap("Retry");
        assertEquals("<TARE>", scale.received);
    }

    @Test
    public void calibrateMakesThePresentLoadReadTheEnteredNumber() throws Exception {
        connect("Kilogram");
        scale.load = 400;
        menu("Calibration");
        ScaleConsole.findEditText(activity).setText("1000");
        tap("OK");
        assertEquals("<SCALE,1000>", scale.received);
        assertEquals("Calibrating ......", dialog());
        waitSeconds(1);
        assertEquals("CALIBRATED", ShadowToast.getTextOfLatestToast());
        waitSeconds(1);
        // After calibrating at a load of 400 with 1000 entered, the same load reads 1000 kg.
        assertEquals("1000 kg", shown(R.id.singleText));
    }

    @Test
    public void calibrateWithNothingEnteredIsLeftToTheScale() throws Exception {
        connect("Kilogram");
        scale.load = 400;
        menu("Calibration");
        tap("OK");
        // The app does not check the empty field and still sends <SCALE,>; the retry toast follows
        // the scale's answer.
        assertEquals("<SCALE,>", scale.received);
        waitSeconds(1);
        assertEquals("Please retry again!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrateRetryAfterTimeoutResendsTheSameNumber() throws Exception {
        connect("Kilogram");
        scale.load = 400;
        scale.mute = true;
        menu("Calibration");
        ScaleConsole.findEditText(activity).setText("1000");
        tap("OK");
        waitSeconds(11);
        scale.received = "";
        tap("Retry");
        assertEquals("<SCALE,1000>", scale.received);
    }

    @Test
    public void capacityIsSentToTheScale() throws Exception {
        connect("Kilogram");
        menu("Specification");
        ScaleConsole.findEditText(activity).setText("5000");
        tap("OK");
        assertEquals("<LCMAX,5000>", scale.received);
        waitSeconds(1);
        assertEquals("DONE", ShadowToast.getTextOfLatestToast());
        // The scale parsed the number out of the command, so its capacity now holds it.
        assertEquals(5000, scale.capacity);
    }

    @Test
    public void outputVoltageRetryAfterTimeoutResendsTheDecimal() throws Exception {
        connect("Kilogram");
        scale.mute = true;
        menu("Voltage");
        ScaleConsole.findEditText(activity).setText("2.5");
        tap("OK");
        waitSeconds(11);
        assertEquals("Calibration fail!! | Please check the equipment is working well  | Exit | Retry", dialog());
        // Unmuting before Retry lets this attempt get the DONE answer, and the decimal text is
        // sent exactly as typed.
        scale.mute = false;
        scale.received = "";
        tap("Retry");
        assertEquals("<LCMVV,2.5>", scale.received);
        waitSeconds(1);
        assertEquals("DONE", ShadowToast.getTextOfLatestToast());
    }
}
