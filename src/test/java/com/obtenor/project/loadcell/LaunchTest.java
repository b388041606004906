/*
 * Covers start-up and the app's life cycle: the main screen with the unit dialog over the wait
 * dialog, and refusal without Bluetooth LE or the location permission. It also covers the unit
 * choice that starts scanning, the About and exit dialogs, and the Taiwan Chinese labels. The last
 * tests cover the volume, the wake lock and the stored values held from start to stop. Most tests
 * go through launch, but the two refusal tests build the activity themselves so they can change
 * the phone after prepareHost.
 */
package com.obtenor.project.loadcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ImageView;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import scale.ScaleConsole;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ScaleTestBase {

    @Test
    public void launchShowsMainScreenUnitDialogAndWait() throws Exception {
        launch("UMS201");
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.button));
        assertEquals("Weight", shown(R.id.singleText));
        assertEquals("Select units | Pound | Kilogram | OK", dialog());
        // Index 1 is the second-newest dialog: the wait dialog under the unit dialog.
        assertEquals("Please wait...", ScaleConsole.texts(ScaleConsole.dialogs().get(1).getWindow().getDecorView()));
    }

    @Test
    public void withoutBluetoothLeTheAppToastsAndFinishes() {
        ScaleConsole.prepareHost();
        // This runs after prepareHost, so the feature ends up off whatever prepareHost set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        controller = Robolectric.buildActivity(LoadCellActivity.class).setup();
        LoadCellActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedLocationPermissionToastsFinishesAndEndsTheWait() throws Exception {
        ScaleConsole.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(LoadCellActivity.class).setup();
        LoadCellActivity activity = controller.get();
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no permission prompt, so the denial is fed in directly as the result.
        activity.onRequestPermissionsResult(0, new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission_failure), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // Destroying here and clearing controller keeps the @After close from destroying the
        // activity a second time.
        controller = null;
        CountDownLatch nextTaskRan = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this task only runs within 5
        // seconds if the app's waiting task has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(nextTaskRan::countDown);
        assertTrue(nextTaskRan.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void unitDialogNeedsAChoiceThenStartsScanning() throws Exception {
        // -1 clears any stored unit, so pressing OK with nothing picked must ask for a choice.
        LoadCellSettings.setReadingUnit(-1);
        launch("UMS201");
        tap("OK");
        assertEquals("Please choice an item? | Pound | Kilogram | OK", dialog());
        tap("Pound");
        tap("OK");
        waitSeconds(1);
        // A second after the choice, the scan has found the scale and asks to confirm it.
        assertTrue(dialog().startsWith("Please confirm the device"));
    }

    @Test
    public void aboutShowsNameVersionVendorAndIcon() throws Exception {
        launch("UMS201");
        menu("About");
        assertEquals("Load Cell 1.0\nhttp://www.scalevendor.example\nScale Vendor Copyright(c) Reserved | Done", dialog());
        assertNotNull(((ImageView) ScaleConsole.dialogs().get(0).findViewById(R.id.image)).getDrawable());
        tap("Done");
        // Done uncovers the unit dialog that was showing under About.
        assertEquals("Select units | Pound | Kilogram | OK", dialog());
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        launch("UMS201");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // dispatchKeyEvent bypasses the tap helper, so queued work is run by hand before the
        // dialog is read.
        ScaleConsole.idle();
        assertEquals("Are you sure you want to exit the work? | No | Yes", dialog());
        tap("No");
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ScaleConsole.idle();
        tap("Yes");
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseLabelsForTaiwan() throws Exception {
        launch("UMS201");
        assertEquals("當前", shown(R.id.textView));
        assertEquals("總量", shown(R.id.textView2));
        assertEquals("重量", shown(R.id.singleText));
        assertEquals("選擇單位 | 磅 | 公斤 | OK", dialog());
        assertEquals("請稍後...", ScaleConsole.texts(ScaleConsole.dialogs().get(1).getWindow().getDecorView()));
        menu("設定");
        // The Settings menu item, under its Chinese title, offers the metric and imperial choice.
        assertEquals("選擇單位 | 公制 | 英制 | Cancel | OK", dialog());
    }

    @Test
    public void volumeRaisedAndWakeLockHeldWhileStarted() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        launch("UMS201");
        // From 4, the app raises the music volume to 15 while started; stopping puts 4 back and
        // releases the wake lock.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void savedAddressesAndTotalAreReadBackAndTheTotalSavedOnStop() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bluetooth_online", 0);
        // A total of 250 is stored in the bluetooth_online preferences under the app's own key
        // before launch, so launch must read it back.
        prefs.edit().putFloat(LoadCellSettings.getTotalWeightKey(), 250).commit();
        launch("UMS201");
        assertEquals("20:17:03:13:80:68", LoadCellSettings.getAllowedAddresses()[0]);
        assertEquals(250, LoadCellSettings.getTotalWeight(), 0);
        menu("Erase");
        controller.pause().stop();
        // The -1 default makes the check fail if stop removed the key rather than writing the 0
        // left by Erase.
        assertEquals(0, prefs.getFloat(LoadCellSettings.getTotalWeightKey(), -1), 0);
    }
}
