package com.obtenor.project.loadcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import scale.ScaleConsole;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsMainScreenUnitDialogAndWait() throws Exception {
        ScaleConsole.prepareHost();
        LoadCellActivity activity = Robolectric.buildActivity(LoadCellActivity.class).setup().get();
        ScaleConsole.idle();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.button));
        assertEquals("Weight", ScaleConsole.texts(activity.findViewById(R.id.singleText)));
        assertEquals("Select units | Pound | Kilogram | OK",
                ScaleConsole.texts(ScaleConsole.dialogs().get(0).getWindow().getDecorView()));
        assertEquals("Please wait...", ScaleConsole.texts(ScaleConsole.dialogs().get(1).getWindow().getDecorView()));
    }

    @Test
    public void withoutBluetoothLeTheAppToastsAndFinishes() {
        ScaleConsole.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        LoadCellActivity activity = Robolectric.buildActivity(LoadCellActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedLocationPermissionToastsAndFinishes() {
        ScaleConsole.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LoadCellActivity activity = Robolectric.buildActivity(LoadCellActivity.class).setup().get();
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission_failure), ShadowToast.getTextOfLatestToast());
    }
}
