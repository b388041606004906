/*
 * Checks what the scan does on finding the UMS201 scale: it sets the MINI label, and it still
 * offers the scale when the adapter's LE scan is not always available.
 */
package com.obtenor.project.loadcell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadCellBluetoothTest extends ScaleTestBase {

    @Test
    public void ums201ScaleGetsTheMiniLabel() throws Exception {
        // Starting from STANDARD makes the assertion prove that the scan changed the label.
        LoadCellSettings.standardLabel = "STANDARD";
        launch("UMS201");
        tap("Kilogram");
        tap("OK");
        waitSeconds(2);
        assertEquals("MINI", LoadCellSettings.standardLabel);
    }

    @Test
    public void legacyScanFindsTheScaleWhenNoLeScannerIsGiven() throws Exception {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Turning this flag off sets up the case the test name calls no LE scanner given.
        shadowOf(manager.getAdapter()).setBleScanAlwaysAvailable(false);
        launch("UMS201");
        tap("Kilogram");
        tap("OK");
        waitSeconds(2);
        assertEquals("Please confirm the device | Connect to UMS201 | EXIT | CONNECT", dialog());
    }
}
