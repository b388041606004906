package com.obtenor.project.loadcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals("1230 kg", shown(R.id.singleText));
    }
}
