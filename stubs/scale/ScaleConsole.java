/*
 * Drives LoadCellActivity from typed commands. run() first turns the words passed to main into
 * phone settings: no-ble removes the Bluetooth LE feature, deny refuses the coarse-location
 * permission, and any other word is applied as Robolectric qualifiers. It then creates a
 * ScaleStandIn, launches the activity and reads standard input line by line. The first word of
 * each line picks an action on the screen, on the activity's lifecycle controller or on the
 * ScaleStandIn fields. A RuntimeException is printed rather than ending the loop. After each
 * command the main looper is idled and print() writes out the toolbar, the readings, the volume,
 * the wake lock, the showing dialogs, the latest toast and the link state. findEditText looks only
 * in the showing dialogs, never in the activity window. main exits with 0 only when the JUnit run
 * succeeds.
 */
package scale;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;
import com.obtenor.project.loadcell.LoadCellActivity;
import com.obtenor.project.loadcell.R;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs LoadCellActivity under Robolectric with the scale stand-in attached, reads commands
 * from standard input and prints what the screen shows after each. "help" lists the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleConsole {
    static final String HELP = "tap TEXT|ID, type TEXT, menu TITLE, back, wait SECONDS, home, open, close, launch;"
            + " scale: load X, volts X, nan on|off, silent on|off, mute on|off, split, raw TEXT, name NAME, drop";

    /** Words after the start command: resource qualifiers such as zh-rTW, no-ble, deny. */
    public static void main(String[] args) {
        System.setProperty("scale.phone", String.join(" ", args));
        System.exit(new JUnitCore().run(ScaleConsole.class).wasSuccessful() ? 0 : 1);
    }

    /** A phone with Bluetooth LE, the location permission granted and the app's sounds playable. */
    public static void prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Runs what is due on the main looper, the results of background tasks included. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitSeconds(double seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        idle();
    }

    /** The showing dialogs, newest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    /** Clicks the shown view or list item with this text or id name: the newest dialog first. */
    public static boolean tap(Activity activity, String name) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            if (tap(root, name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean tap(View view, String name) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                    shadowOf(list).performItemClick(i);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        boolean named = view.getId() > 0 && name.equals(idName(view));
        if (named || view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        return false;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Chooses the options menu item with this title. */
    public static boolean menu(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        return false;
    }

    /** The texts and list items that a view shows, joined by " | ". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(out.length() > 0 ? " | " : "").append(list.getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The name of the image that the battery view shows. */
    public static String battery(Activity activity) {
        return image(activity.findViewById(R.id.batteryView));
    }

    private static String image(ImageView view) {
        int id = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
        return id > 0 ? view.getResources().getResourceEntryName(id) : "?";
    }

    /** The images that a view shows, and the id names of image buttons without an image. */
    private static void images(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ImageView) {
            String name = ((ImageView) view).getDrawable() != null ? image((ImageView) view) : idName(view);
            out.append(out.length() > 0 ? " | " : "").append(name);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                images(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void print(Activity activity, ScaleStandIn scale) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("toolbar: " + toolbar.getTitle() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("current: " + ((TextView) activity.findViewById(R.id.singleText)).getText()
                + " | total: " + ((TextView) activity.findViewById(R.id.totalText)).getText()
                + " | battery: " + battery(activity));
        AudioManager audio = (AudioManager) activity.getApplication().getSystemService(Context.AUDIO_SERVICE);
        System.out.println("volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/"
                + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + " | wake lock: " + (ShadowPowerManager.getLatestWakeLock().isHeld() ? "held" : "released"));
        for (Dialog dialog : dialogs()) {
            StringBuilder shown = new StringBuilder(texts(dialog.getWindow().getDecorView()));
            if (shown.length() == 0) {
                images(dialog.getWindow().getDecorView(), shown);
            }
            System.out.println("dialog: " + shown);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("scale received: " + scale.received + " | link: " + (scale.linkOpen() ? "open" : "closed"));
    }

    /** Starts the app as Android does; on a phone that denies, the person taps Deny when it asks. */
    static ActivityController<LoadCellActivity> launch(boolean deny) throws InterruptedException {
        ActivityController<LoadCellActivity> controller = Robolectric.buildActivity(LoadCellActivity.class).setup();
        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (deny && request != null) {
            int[] denied = new int[request.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        }
        idle();
        return controller;
    }

    @Test
    public void run() throws Exception {
        prepareHost();
        List<String> phone = Arrays.asList(System.getProperty("scale.phone", "").split("\\s+"));
        for (String word : phone) {
            if (word.equals("no-ble")) {
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
            } else if (word.equals("deny")) {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (!word.isEmpty()) {
                RuntimeEnvironment.setQualifiers(word);
            }
        }
        ScaleStandIn scale = new ScaleStandIn(RuntimeEnvironment.getApplication(), "UMS201");
        ActivityController<LoadCellActivity> controller = launch(phone.contains("deny"));
        Activity activity = controller.get();
        print(activity, scale);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "tap":
                        if (!tap(activity, rest)) {
                            System.out.println("error: nothing shown is called " + rest);
                        }
                        break;
                    case "type":
                        EditText field = findEditText(activity);
                        if (field == null) {
                            System.out.println("error: no text field is shown");
                        } else {
                            field.setText(rest);
                        }
                        break;
                    case "menu":
                        if (!menu(activity, rest)) {
                            System.out.println("error: no menu item is called " + rest);
                        }
                        break;
                    case "back":
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        break;
                    case "wait":
                        waitSeconds(Double.parseDouble(rest));
                        break;
                    case "home":
                        controller.pause().stop();
                        break;
                    case "open":
                        controller.restart().resume();
                        break;
                    case "close":
                        controller.pause().stop().destroy();
                        break;
                    case "launch":
                        controller = launch(phone.contains("deny"));
                        activity = controller.get();
                        break;
                    case "load":
                        scale.load = Float.parseFloat(rest);
                        break;
                    case "volts":
                        scale.volts = Float.parseFloat(rest);
                        break;
                    case "nan":
                        scale.nan = rest.equals("on");
                        break;
                    case "silent":
                        scale.silent = rest.equals("on");
                        break;
                    case "mute":
                        scale.mute = rest.equals("on");
                        break;
                    case "split":
                        scale.split = true;
                        break;
                    case "raw":
                        scale.send(rest);
                        break;
                    case "name":
                        scale.setName(rest);
                        break;
                    case "drop":
                        scale.drop();
                        break;
                    default:
                        System.out.println("error: unknown command " + words[0] + " (" + HELP + ")");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            idle();
            print(activity, scale);
        }
    }

    public static EditText findEditText(Activity activity) {
        for (Dialog dialog : dialogs()) {
            View field = dialog.findViewById(R.id.editText);
            if (field instanceof EditText) {
                return (EditText) field;
            }
        }
        return null;
    }
}
