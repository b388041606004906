/*
 * Runs the main screen of a Bluetooth LE load-cell scale. It scans for and connects to the device,
 * parses weight and battery-voltage frames, shows the weight in pounds or kilograms, keeps a
 * running total, and sends tare and calibration commands. The connection's messages go first to
 * connectHandler, which confirms the device and then switches them to responseHandler; that
 * handler routes command acknowledgements to zeroHandler or calibrateHandler and all other frames
 * to handleResponse. The static handlers share the static connection, dialogs, progressDialog and
 * flags, so they work only after onCreate has set appContext. Startup runs onCreate, then
 * onStart's unit dialog, whose OK starts the scan; a 10 s timeout guards each tare or calibration
 * command, and a 30 s watchdog shows a wait dialog when frames stop.
 */
package com.obtenor.project.loadcell;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Lifecycle methods open and close the shared resources in pairs: onStart takes the wake lock and
 * raises the volume, and onStop releases both and saves the total. onDestroy stops listening,
 * disconnects and frees the sound players.
 */
public class LoadCellActivity extends AppCompatActivity {

    static{
        // Runs once, when the class is first initialised, before onCreate of any instance.
        System.loadLibrary("native-lib");
    }

    // [Permission] Code for requesting permission
    private final static int REQUEST_PERMISSION_COARSE_LOCATION = 0;

    private ImageButton recordButton;
    private TextView singleWeightView;
    private TextView totalWeightView;
    private TextView toolbarText;
    // Screen width in pixels
    private int screenWidth;
    // Screen height in pixels
    private int screenHeight;
    private int retryCount = 0;
    /**
     * Static so the static calibrateHandler can dismiss the dialog that supplied the value;
     * onOptionsItemSelected replaces it each time a calibration item is picked.
     */
    static CalibrationDialog calibrationDialog;
    /**
     * Static so zeroHandler can dismiss it after sending the tare command; set by
     * onOptionsItemSelected before the dialog can post to zeroHandler.
     */
    static ZeroDialog zeroDialog;
    /**
     * Shown by watchdogHandler when a 30 s period passes with no message from the device; created
     * in onCreate and set to null in onDestroy.
     */
    static Dialog waitDialog;
    /**
     * Set to the activity in onCreate; the static handlers build their dialogs and toasts on it,
     * so none of them may run before onCreate.
     */
    static private Context appContext;
    private Menu optionsMenu;
    // Object containing the methods to connect to and communicate with the BLE device
    private static LoadCellBluetooth connection;
    /**
     * Last choice in the settings dialog, true for metric. Being static it keeps its value between
     * instances; before any choice it is false, so OK then applies imperial.
     */
    public static boolean metric;
    // Store the address of the bluetooth device
    private HashSet<String> addresses = new HashSet<>();
    SharedPreferences bluetoothPrefs;
    SharedPreferences inventoryPrefs;

    Display display;
    MediaPlayer keySound;
    PowerManager.WakeLock wakeLock;
    /**
     * Set by connectHandler when the device is reported and on link-up, cleared by disconnect and
     * before each confirmed connect; ConnectWaitTask polls it to end its wait.
     */
    private static boolean connected;
    /**
     * Mirrors the last value passed to setListening.
     */
    private static boolean listening;
    /**
     * Set by every message from the device and primed on link-up; each watchdog tick clears it,
     * and a tick that finds it already false shows the wait dialog.
     */
    private static boolean responseReceived;

    // Check the batteryState
    private double lastSampleTime = 0;
    /**
     * Epoch milliseconds of the last battery alert. handleResponse allows a new critical alert 10
     * s after it and a new low alert 60 s after it; onCreate sets it to the start time, so no
     * alert appears in the first 10 s.
     */
    private double lastAlertTime = 0;
    private boolean calibrationNoticeShown = false;
    /**
     * 0 normal, 1 low, 2 critical. handleResponse keeps it between frames and plays the matching
     * sound on each frame while it is 1 or 2; it returns to 0 only above 3.9 V.
     */
    private int batteryState = 0;
    AlertSoundPlayer batteryMonitor;
    /**
     * The battery alert currently held; a showing one is dismissed before the next replaces it, so
     * at most one battery alert is on screen.
     */
    private AlertDialog batteryDialog = null;
    /**
     * One builder shared by every battery alert; each alert sets its title and message again
     * before create.
     */
    AlertDialog.Builder dialogBuilder = null;

    /**
     * Address set read from preferences by loadSavedAddresses.
     */
    private Set<String> savedAddresses;

    /* isTouched layout colors to indicate a button press*/
    public final static View.OnTouchListener touchFilter = new View.OnTouchListener() {
        // Adds 50 to the red, green and blue of each pixel and leaves alpha alone; for example a
        // colour (100, 150, 200) becomes (150, 200, 250), and results above 255 are clamped to
        // 255.
        public final float[] pressedMatrix = new float[]{
                1, 0, 0, 0, 50,
                0, 1, 0, 0, 50,
                0, 0, 1, 0, 50,
                0, 0, 0, 1, 0
        };

        // Identity matrix, which removes the press tint.
        public final float[] normalMatrix = new float[]{
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0
        };

        // Tints the background on finger down and restores it on finger up; other actions, such as
        // ACTION_CANCEL, return at once and leave any tint in place. Both paths return false, so
        // the view's own click handling still runs.
        @Override
        public boolean onTouch(View v, MotionEvent e) {

            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(pressedMatrix));
            }

            else if (e.getAction() == MotionEvent.ACTION_UP) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(normalMatrix));
            }
            else {
                return false;
            }

            v.setBackgroundDrawable(v.getBackground());
            return false;
        }
    };

    /**
     * Holds a non-cancelable wait dialog from before its background poll starts until connected
     * turns true or the activity is destroyed. checkPermissions starts one at launch, and the
     * CONNECT button starts another for the confirmed link attempt.
     */
    private class ConnectWaitTask extends AsyncTask {

        private ProgressDialog progressDialog;

        private void showProgress(String message) {

            // Built on the activity rather than appContext, so it belongs to this instance's
            // window.
            progressDialog = new ProgressDialog(LoadCellActivity.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Polls every 100 ms until connected is set, or until the activity is destroyed. Its
            // progress dialog cannot be cancelled.
            while (!connected && !isDestroyed()) {
                SystemClock.sleep(100);
            }
            return null;
        }

        /**
         * Dismissing a dialog whose window is no longer attached throws IllegalArgumentException;
         * it is caught and printed so the callback cannot crash the activity.
         */
        @Override
        protected void onCancelled(Object o) {
            super.onCancelled(o);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            catch(IllegalArgumentException e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            catch(IllegalArgumentException e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(LoadCellSettings.Labels.label.equals("zh_TW")
                    ? "請稍後..." : "Please wait...");
        }
    }

    /**
     * Receives the device's text once setListening(true) has made it the connection's handler.
     * Only what 1 is handled; every such message counts as a response for the watchdog, and an
     * acknowledgement reaches its command handler 500 ms later as that handler's what 2 finish
     * step.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String value = ((String) msg.obj).trim();
                    responseReceived = true;

                    // indexOf finds the tag anywhere in the text, so characters around the
                    // acknowledgement do not matter.
                    if (value.indexOf("<CMD,TAREOK>") != -1) {
                        zeroHandler.sendEmptyMessageDelayed(2, 500);
                    } else if (value.indexOf("<CMD,SetOK>") != -1
                            || value.indexOf("<CMD,LCMAXOK>") != -1
                            // LoadCellBluetooth removes the spaces of GATT notifications.
                            || value.replace(" ", "").indexOf("<CMD,LCMVVOK>") != -1) {
                        calibrateHandler.sendEmptyMessageDelayed(2, 500);
                    } else if (value.indexOf("nodefine") != -1) {

                        Toast.makeText(appContext, LoadCellSettings.Labels.label.equals("zh_TW")
                                ? "請再重試!!" : "Please retry again!!", Toast.LENGTH_LONG).show();
                    } else {
                        // Any other text is treated as a data frame.
                        handleResponse(value);
                    }
            }
        }
    };

    /**
     * Ignores the message content and calls connect; requestConnect posts here so connect runs on
     * a later turn of the main loop, not inside the click that asked for it.
     */
    private Handler reconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            connect();
        }
    };

    /**
     * Receives the connection's events until link-up: what 1 starts listening and the watchdog,
     * and what 2 asks the user to confirm the named device first. Other values are ignored, and
     * onDestroy sets the field to null.
     */
    Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Setting connected ends any running ConnectWaitTask. responseReceived is primed
                // so the first watchdog tick, 100 ms later, hides rather than shows the wait
                // dialog, and setListening moves all later messages to responseHandler.
                case 1:
                    connected = true;
                    responseReceived = true;
                    watchdogHandler.sendEmptyMessageDelayed(0, 100);
                    setListening(true);
                    break;

                case 2:
                    // Setting connected here ends the wait task that checkPermissions started at
                    // launch, before the confirm question is asked.
                    connected = true;

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoadCellActivity.this);
                    alertDialogBuilder.setTitle(LoadCellSettings.Labels.label.equals("zh_TW")
                    ? "請確認連線設備" : "Please confirm the device")
                    .setMessage(LoadCellSettings.Labels.label.equals("zh_TW")
                            ? "連線至 " + LoadCellSettings.getDeviceName()
                            : "Connect to " + LoadCellSettings.getDeviceName());
                    alertDialogBuilder.setPositiveButton("CONNECT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (connection != null) {
                                dialog.cancel();
                                // The wait task starts before connect, so its dialog covers the
                                // whole attempt. connected was set when the device was found.
                                connected = false;
                                new ConnectWaitTask().execute();
                                connection.connect(LoadCellSettings.getDevice());
                            }
                        }
                    });

                    alertDialogBuilder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the activity instead of connecting.
                            finish();
                        }
                    });

                    alertDialogBuilder.create().show();
                    break;
            }
        }
    };

    // [Handler] Sends calibration commands and handles their completion
    static Handler calibrateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            StringBuilder calibrate = new StringBuilder();
            Message timeoutMessage = new Message();
            Bundle src = new Bundle();
            String command;
            String returnValue;
            AlertDialog.Builder builderProgress = new AlertDialog.Builder(appContext);

            switch (msg.what) {

                case 1:
                    // The typed value, as a String; it goes unchanged between the comma and the
                    // closing bracket.
                    returnValue = (String) msg.obj;

                    if (connection != null) {
                        // Connected to a device
                        if (LoadCellSettings.getMode() ==
                                LoadCellSettings.CalibrationMode.calibrate) {
                            // For example a typed 500 sends <SCALE,500> in calibrate mode,
                            // <LCMAX,500> in specify mode and <LCMVV,500> in voltage mode.
                            command = "SCALE";
                            calibrate.append("<");
                            calibrate.append(command);
                            calibrate.append(",");
                            calibrate.append(returnValue);
                            calibrate.append(">");

                            // Keeps the sent value, as typed, in the timeout message's bundle.
                            src.putString("value", returnValue);
                        }
                        else if (LoadCellSettings.getMode() == LoadCellSettings.CalibrationMode.specify){

                            calibrate.append("<");
                            command = "LCMAX";
                            calibrate.append(command);
                            calibrate.append(",");
                            calibrate.append(returnValue);
                            calibrate.append(">");
                            src.putString("value", returnValue);
                        }
                        else if (LoadCellSettings.getMode() == LoadCellSettings.CalibrationMode.voltage){

                            calibrate.append("<");
                            command = "LCMVV";
                            calibrate.append(command);
                            calibrate.append(",");
                            calibrate.append(returnValue);
                            calibrate.append(">");
                            src.putString("value", returnValue);
                        }

                        // Send the calibrate diagnose command to the device
                        connection.writeValue(calibrate.toString());

                        // The input dialog is closed only after the command is written, and only
                        // when a connection exists; with no connection it stays open behind the
                        // toast.
                        calibrationDialog.dismiss();

                        // Display loading animation
                        builderProgress.setMessage(LoadCellSettings.Labels.label
                                .equals("zh_TW") ? "校正中 ......." : "Calibrating ......");
                        builderProgress.setCancelable(false);

                        // Kept in the static progressDialog so what 2 and
                        // calibrationTimeoutHandler can close it.
                        progressDialog = builderProgress.create();
                        progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        progressDialog.show();

                        // Report a failure if the device does not answer within 10 s
                        timeoutMessage.what = 0;
                        // The tag value tells calibrationTimeoutHandler to retry through this
                        // handler's what 1, using the value kept in the bundle.
                        timeoutMessage.obj = "value";
                        timeoutMessage.setData(src);
                        // The pending timeout is cancelled by what 2, which arrives 500 ms after
                        // responseHandler sees SetOK, LCMAXOK or LCMVVOK.
                        calibrationTimeoutHandler.sendMessageDelayed(timeoutMessage, 10000);
                    }
                    else{
                        // Disconnected from a device
                        Toast.makeText(appContext, "BT Connection lost", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:
                    // Proceeds only when a progress dialog has been created; before any command
                    // has run, progressDialog is null and the message is dropped.
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    else{
                        break;
                    }

                    // Clear timeoutHandlers
                    calibrationTimeoutHandler.removeCallbacksAndMessages(null);

                    // Wait before leaving
                    try {
                        // Blocks the handler's thread for one second; no other message on that
                        // thread is handled meanwhile.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Calibrate mode reports CALIBRATED; specify and voltage modes report DONE.
                    if (LoadCellSettings.getMode() ==
                            LoadCellSettings.CalibrationMode.calibrate) {

                        Toast.makeText(appContext, "CALIBRATED", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(appContext, "DONE", Toast.LENGTH_SHORT).show();
                    }

                    break;

            }
        }
    };

    // [Handler] Sends the zeroing command and handles its completion
    static Handler zeroHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String tareCmd = "<TARE>";
            AlertDialog.Builder builderProgress =
                    new AlertDialog.Builder(appContext);

            switch (msg.what) {

                case 1:

                    if (connection != null) {
                        // Connected to a device

                        // Send the taring command to the device
                        connection.writeValue(tareCmd);

                        // zeroDialog must have been set by onOptionsItemSelected before what 1
                        // arrives.
                        zeroDialog.dismiss();
                        // Display loading animation
                        builderProgress.setMessage(LoadCellSettings.Labels.label
                                .equals("zh_TW") ? "執行中 ......." : "Running .......");
                        builderProgress.setCancelable(false);

                        progressDialog = builderProgress.create();
                        progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        progressDialog.show();

                        // Report a failure if the device does not answer within 10 s
                        Message timeoutMessage = new Message();
                        timeoutMessage.what = 0;
                        // The tag zero makes Retry in calibrationTimeoutHandler resend through
                        // this handler's what 1; no bundle is needed.
                        timeoutMessage.obj = "zero";
                        calibrationTimeoutHandler.sendMessageDelayed(timeoutMessage, 10000);
                    }
                    else{
                        // Disconnected from a device
                        Toast.makeText(appContext, "BT Connection lost", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    else{
                        break;
                    }

                    // Clear timeoutHandlers
                    calibrationTimeoutHandler.removeCallbacksAndMessages(null);

                    // Wait before leaving
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(appContext, "ZERO", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // [Handler] Shows the wait dialog while no data arrives from the device
    static Handler watchdogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    if (responseReceived) {
                        responseReceived = false;
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                    }
                    else {
                        if (!waitDialog.isShowing()){
                            waitDialog.show();
                        }

                    }
                    // Rescheduled on every outcome, so the check runs for as long as the activity
                    // lives.
                    sendEmptyMessageDelayed(0, 30000);
            }
        }
    };

    // [Handler] Handles timeout of calibration and zeroing commands
    static Handler calibrationTimeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Either zero or value, set by the handler that queued the timeout.
            String whichCommand = (String) msg.obj;
            // calibrateHandler keeps the sent value, as typed, in the message's bundle.
            Object value = msg.getData().get("value");
            AlertDialog.Builder timerExpired;

            switch (msg.what) {

                // Timeout
                case 0:
                    if (progressDialog != null) progressDialog.dismiss();

                    timerExpired = new AlertDialog.Builder(appContext);
                    timerExpired.setTitle(LoadCellSettings.Labels.label.equals("zh_TW")
                    ? "校正失敗!!" : "Calibration fail!!");
                    timerExpired.setMessage(LoadCellSettings.Labels.label.equals("zh_TW")
                    ? "請確認設備正常工作 " : "Please check the equipment is working well ");

                    timerExpired.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (whichCommand != null && zeroHandler != null
                                    && whichCommand.equals("zero")) {
                                zeroHandler.sendEmptyMessage(1);
                            }
                            else if (whichCommand != null && calibrateHandler != null
                                    && whichCommand.equals("value")) {
                                // String.valueOf gives back the text that was sent.
                                // calibrateHandler rebuilds the command from the current mode, so
                                // a mode changed in the meantime changes the retried command word.
                                calibrateHandler.obtainMessage(1, String.valueOf(value)).sendToTarget();
                            }
                        }
                    });

                    timerExpired.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    break;
            }
        }
    };

    /**
     * Shared by calibrateHandler, zeroHandler and calibrationTimeoutHandler; holds the last
     * progress dialog shown for a command.
     */
    static AlertDialog progressDialog;

    /**
     * Parses one frame of at least three comma-separated fields between angle brackets: field 1 is
     * the weight and field 2 the battery voltage. It updates the weight view, battery icon, alerts
     * and sounds; a malformed frame is printed and dropped.
     */
    private void handleResponse(String value) {

        double batteryVoltage;
        boolean isNan = false;
        int weight = 0;
        String values[] = null;

        ImageView batteryLevel;
        Bitmap batteryNormal;
        Bitmap batteryLow;
        Bitmap batteryDamage;

        // The three battery icons are decoded again on every frame.
        batteryLevel = findViewById(R.id.batteryView);
        batteryNormal = BitmapFactory.decodeResource(getResources(), R.drawable.batterylevel);
        batteryDamage = BitmapFactory.decodeResource(getResources(), R.drawable.batterydamage);
        batteryLow = BitmapFactory.decodeResource(getResources(), R.drawable.batterywarn);

        // Stamped before parsing, so even a malformed frame moves the time that the alert throttle
        // compares against.
        lastSampleTime = System.currentTimeMillis();

        try {
            // Pull out the numbers in between the first pair of angle brackets
            int startIndex = value.indexOf("<") + 1;
            String frameContent = value.substring(startIndex, value.indexOf(">"));

            // Takes a string, e.g., "1,2,3,4", and splits it into ["1", "2", "3", "4"]
            // Splitting is done by identifying the commas and everything between them
            values = frameContent.split("[,]");
            // Float.parseFloat takes "NaN" as a number and throws for "nan"; both mean no weight.
            isNan = values[1].equalsIgnoreCase("nan");

            // Three equal fields, such as <nan,nan,nan>, skip field 0's check and the battery
            // step; a numeric weight is still parsed, while nan leaves weight 0 with isNan set.
            if (values[0].equals(values[1]) && values[1].equals(values[2]) && values[0].equals(values[2])) {

                try{
                    // Rounds to the nearest 10: 1234.5 becomes 123.45, rounds to 123 and gives
                    // 1230, while 1235 gives 123.5, which rounds up to 1240.
                    weight = Math.round(Float.parseFloat(values[1]) / 10.0F) * 10;
                }
                catch(NumberFormatException e){
                    // A nan weight: isNan is already set.
                }
            }
            else{
                // Checks only that field 0 is numeric; a non-numeric field 0 throws
                // NumberFormatException, which skips the weight display and battery check for this
                // frame.
                Double.parseDouble(values[0]);

                try{
                    weight = Math.round(Float.parseFloat(values[1]) / 10.0F) * 10;
                }
                catch(NumberFormatException e){
                    // In this branch an unparsable weight is shown as 0.
                    weight = 0;
                }

                // Field 2 is the battery voltage, shown by the battery toast.
                batteryVoltage = Double.parseDouble(values[2]);
                LoadCellSettings.setBatteryVoltage(batteryVoltage);

                // Check the batteryState
                if(batteryVoltage < 3.5 && (lastSampleTime - lastAlertTime) > 10*1000){
                    batteryLevel.setImageBitmap(batteryDamage);
                    batteryState = 2;

                    /* Suggest Charge the battery voltage is too low */
                    if(batteryDialog != null && batteryDialog.isShowing())
                        batteryDialog.dismiss();

                    batteryDialog =  (LoadCellSettings.Labels.label.equals("zh_TW"))
                        ? dialogBuilder.setTitle("警告")
                            .setMessage("電量過低,即將停止動作")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create()
                        : dialogBuilder.setTitle("Warning Message")
                            .setMessage("Battery Capacity is too low to active")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create();
                    batteryDialog.show();
                    lastAlertTime = lastSampleTime;
                }
                else if(batteryVoltage < 3.7 && (lastSampleTime - lastAlertTime) > 60*1000){
                    batteryLevel.setImageBitmap(batteryLow);
                    batteryState = 1;

                    /* Suggest Charge for the battery is going to waste */
                    if(batteryDialog != null && batteryDialog.isShowing())
                        batteryDialog.dismiss();

                    batteryDialog =  (LoadCellSettings.Labels.label.equals("zh_TW"))
                        ? dialogBuilder.setTitle("注意")
                            .setMessage("電池電量即將耗盡")
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).create()
                        : dialogBuilder.setTitle("Notify Message")
                            .setMessage("Battery Capacity is going to dry")
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).create();
                    batteryDialog.show();
                    lastAlertTime = lastSampleTime;
                }

                // Only above 3.9 V does the state return to normal. Between 3.7 V and 3.9 V the
                // icon and state keep their last values, so a voltage moving around 3.7 V does not
                // switch the state back and forth; for example 3.8 V after a low alert keeps state
                // 1.
                if(batteryVoltage > 3.9){
                    batteryLevel.setImageBitmap(batteryNormal);
                    batteryState = 0;
                }

                // Plays on every frame while the state is 1 or 2, not only when an alert is shown.
                if(batteryMonitor != null){
                    // Play the alert sound for the battery state
                    if (batteryState == 1) {
                        batteryMonitor.playNotify();
                    } else if(batteryState == 2){
                        batteryMonitor.playDamage();
                    }
                }
            }

            // A nan weight is not shown; instead the first such frame brings a one-time
            // calibration notice, and calibrationNoticeShown keeps it from repeating while this
            // activity lives.
            if (!isNan){
                updateWeightDisplay(weight);
            }
            else {

                if (!calibrationNoticeShown){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(LoadCellSettings.Labels.label.equals("zh_TW")
                    ? "通知" : "Announce")
                    .setMessage(LoadCellSettings.Labels.label.equals("zh_TW")
                    ? "第一次使用請做校正" : "Please doing calibration")
                    .setPositiveButton(LoadCellSettings.Labels.label.equals("zh_TW")
                    ? "確定" : "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                    calibrationNoticeShown = true;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();

        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the weight, still in the reading unit, in the display unit, then stores that
     * unconverted value; the total and later unit switches convert from it. Any reading unit other
     * than pound's ordinal is treated as kilograms.
     */
    private void updateWeightDisplay(int weight) {


                // A reading unit equal to pound's ordinal means readings arrive in pounds; getUnit
                // picks the display unit. For example, 1230 lb shown in kg is 1230 × 0.45359237 =
                // 557.9 → "558 kg", and 100 kg shown in lb is 220.46 → "220 lb".
                if(LoadCellSettings.getReadingUnit() == LoadCellSettings.WeightUnit.pound.ordinal()){

                    if(LoadCellSettings.getUnit() ==
                            LoadCellSettings.WeightUnit.imperial){

                        singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                        ? String.format("%d 磅", Math.round(weight))
                        : String.format("%d lb", Math.round(weight)));
                    }
                    else{

                        singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                        ? String.format("%d 公斤", Math.round(weight * 0.45359237))
                        : String.format("%d kg", Math.round(weight * 0.45359237)));
                    }
                }
                else{
                    if(LoadCellSettings.getUnit() ==
                            LoadCellSettings.WeightUnit.imperial){

                        singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                        ? String.format("%d 磅", Math.round(weight * 2.20462262))
                        : String.format("%d lb", Math.round(weight * 2.20462262)));
                    }
                    else{

                        singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                        ? String.format("%d 公斤", Math.round(weight))
                        : String.format("%d kg", Math.round(weight)));
                    }
                }

            // Save the current weight value
            LoadCellSettings.setCurrentWeight(weight);
    }

    /**
     * Points the connection's messages at responseHandler when true, or at no handler when false;
     * with no connection it only records the flag.
     */
    private void setListening(boolean active) {

        if (active) {
            // Turn on listener
            if (connection != null) {
                connection.setHandler(responseHandler);
            }
        }
        else {
            if (connection != null) {
                connection.setHandler(null);
            }
        }
        listening = active;
    }

    /**
     * Each weight view gets half the real screen width, for example 540 px each on a 1080 px wide
     * display; getRealSize includes the system bars. Texts are replaced only for zh_TW, so
     * Labels.label must be set before this runs.
     */
    private void initViews() {

        Point size = new Point();

        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        singleWeightView = findViewById(R.id.singleText);
        totalWeightView = findViewById(R.id.totalText);
        singleWeightView.setWidth(screenWidth/2);
        totalWeightView.setWidth(screenWidth/2);


        TextView nowTextView = findViewById(R.id.textView);
        TextView totalTextView = findViewById(R.id.textView2);
        toolbarText = findViewById(R.id.toolbarTextView);
        if(LoadCellSettings.Labels.label.equals("zh_TW")){
            nowTextView.setText("當前");
            totalTextView.setText("總量");
            singleWeightView.setText("重量");
            totalWeightView.setText("重量");
        }
    }

    /* Function to populate a set of strings with previously connected bluetooth device addresses */
    private String[] loadSavedAddresses(){

        // Copies the saved address set into a 50-slot array in the set's iteration order, and
        // unused slots stay null; three saved addresses leave 47 nulls. It reads the same
        // bluetooth_online file that storeAddress writes, and it also leaves that file in
        // LoadCellSettings.preferences.
        int i = 0;
        String[] savedNames = new String[50];

        // Open file containing previously connected bluetooth device addresses
        LoadCellSettings.preferences = getSharedPreferences("bluetooth_online", MODE_PRIVATE);

        savedAddresses = LoadCellSettings.preferences.getStringSet(LoadCellSettings.getOnDemandKey(), new HashSet<String>());

        if (savedAddresses != null) {

            Iterator<String> iterator = savedAddresses.iterator();
            String address;

            while (iterator.hasNext()) {

                address = iterator.next();
                savedNames[i]= address;
                i+=1;
            }
        }

        return savedNames;
    }

    /* Update the Item menu label at languages*/
    private void updateMenuTitles(){
        // optionsMenu must already be set; both menu callbacks assign it right after inflating.
        MenuItem unitsItem = optionsMenu.findItem(R.id.action_settings);
        MenuItem erase = optionsMenu.findItem(R.id.action_erase);
        MenuItem zero = optionsMenu.findItem(R.id.zero_calibration);
        MenuItem weightItem = optionsMenu.findItem(R.id.action_calibration);
        MenuItem aboutItem = optionsMenu.findItem(R.id.action_about);
        MenuItem specItem = optionsMenu.findItem(R.id.specification);
        MenuItem voltageItem = optionsMenu.findItem(R.id.voltage);

        // Titles are replaced only for zh_TW; other locales keep the menu resource's titles.
        if (LoadCellSettings.Labels.label.equals("zh_TW")){
            unitsItem.setTitle("設定");
            erase.setTitle("清除資料");
            zero.setTitle("歸零校正");
            weightItem.setTitle("設備校正");
            aboutItem.setTitle("關於");
            specItem.setTitle("載重規格");
            voltageItem.setTitle("輸出電壓");
        }
    }

    /**
     * Does nothing without a connection; otherwise it closes the link and drops the static
     * reference, so every handler then sees no connection.
     */
    private void disconnect(){
        if (connection != null) {
            connection.close();
            connection = null;
            connected = false;
        }
    }

    private void requestConnect(){
        // Goes through reconnectHandler, so connect runs after the current callback returns.
        reconnectHandler.obtainMessage().sendToTarget();
    }

    // Create the Bluetooth connection and start scanning for the device
    private void connect() {

        // Each call closes the current connection and replaces it with a new one whose events go
        // to connectHandler.
        disconnect();
        // Events from the new connection go to connectHandler until setListening switches them to
        // responseHandler.
        connection = new LoadCellBluetooth(LoadCellActivity.this);
        connection.setHandler(connectHandler);
        // Results of the scan arrive later as connectHandler messages.
        connection.restartScan();
    }

    /**
     * Adds one fixed address to this instance's set and commits it synchronously. putStringSet
     * writes the whole set under the key, so the key then holds exactly the entries this instance
     * added.
     */
    private void storeAddress(){
        addresses.add("20:17:03:13:80:68");
        bluetoothPrefs.edit().putStringSet(LoadCellSettings.getOnDemandKey(), addresses).commit();
    }

    private Dialog createWaitDialog(){

        Dialog waitDialog = new Dialog(this);
        // A window feature must be requested before setContentView adds content; the transparent
        // background leaves only the inflated image layout visible.
        waitDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        waitDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFade;
        waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        waitDialog.setContentView(this.getLayoutInflater().inflate(R.layout.image_layout,null));
        return waitDialog;
    }

    // [Permission] Check the necessary permissions that have not been granted
    public void checkPermissions(){

        // Coarse location is the only permission checked.
        int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The launch wait task starts before the check, so its dialog is up whether or not the
        // permission prompt appears; it ends when connectHandler sets connected, and a denial is
        // handled in onRequestPermissionsResult.
        ConnectWaitTask waitTask = new ConnectWaitTask();
        waitTask.execute();

        if (coarseLocation == PackageManager.PERMISSION_GRANTED){
            return;
        }
        else {
            // Request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_COARSE_LOCATION);
        }
    }

    // Dialog for choosing the weight unit
    public AlertDialog createUnitDialog(){

        // Sets reading and display units together: item 0 means pounds read and shown, item 1
        // kilograms. No item is preselected and the dialog cannot be cancelled; onStart replaces
        // the OK handler after show, so an empty choice keeps it open.
        AlertDialog.Builder unitBuilder = new AlertDialog.Builder(this);

        (LoadCellSettings.Labels.label.equals("zh_TW") ? unitBuilder.setTitle(R.string.select_units_zh) : unitBuilder.setTitle(R.string.select_units_en))
                .setSingleChoiceItems(LoadCellSettings.Labels.label.equals("zh_TW") ? R.array.units_title_zh : R.array.units_title_en, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Any other index leaves both units unchanged.
                        switch (which) {

                            case 0:
                                LoadCellSettings.setReadingUnit(LoadCellSettings.WeightUnit.pound.ordinal());
                                LoadCellSettings.setUnit(LoadCellSettings.WeightUnit.imperial);
                                break;

                            case 1:
                                LoadCellSettings.setReadingUnit(LoadCellSettings.WeightUnit.kilogram.ordinal());
                                LoadCellSettings.setUnit(LoadCellSettings.WeightUnit.metric);
                                break;
                        }
                    }
                });

        unitBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        unitBuilder.setCancelable(false);
        return unitBuilder.create();
    }

    public Dialog createSettingsDialog() {

        // Changes only the display unit; the reading unit from the startup dialog stays, and both
        // weight views are redrawn by converting the stored values. For example a 2000 lb total
        // shown as metric is 2000 × 0.45359237 = 907.18, drawn as 907 kg.
        AlertDialog.Builder metricDialog = new AlertDialog.Builder(this);
        metricDialog.setTitle(R.string.select_units_en)
                .setSingleChoiceItems(R.array.units_en, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0:
                                // Metric
                                metric = true;
                                break;
                            case 1:
                                // Imperial
                                metric = false;
                                break;
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // OK applies whatever metric last held; when no item was picked this time,
                        // the previous choice, or imperial at first use, is applied.
                        if(!metric){
                            LoadCellSettings.setUnit(LoadCellSettings.WeightUnit.imperial);
                            if(LoadCellSettings.getReadingUnit() == LoadCellSettings.WeightUnit.pound.ordinal()){
                                singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 磅", Math.round(LoadCellSettings.getCurrentWeight()))
                                        : String.format("%d lb", Math.round(LoadCellSettings.getCurrentWeight())));
                                totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 磅", Math.round(LoadCellSettings.getTotalWeight()))
                                : String.format("%d lb", Math.round(LoadCellSettings.getTotalWeight())));
                            }
                            else{
                                singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 磅", Math.round(LoadCellSettings.getCurrentWeight() * 2.20462262))
                                        : String.format("%d lb", Math.round(LoadCellSettings.getCurrentWeight() * 2.20462262)));
                                totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 磅", Math.round(LoadCellSettings.getTotalWeight() * 2.20462262))
                                : String.format("%d lb", Math.round(LoadCellSettings.getTotalWeight() * 2.20462262)));

                            }
                        }
                        else{
                            LoadCellSettings.setUnit(LoadCellSettings.WeightUnit.metric);
                            if(LoadCellSettings.getReadingUnit() == LoadCellSettings.WeightUnit.pound.ordinal()){
                                singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 公斤", Math.round(LoadCellSettings.getCurrentWeight() * 0.45359237))
                                : String.format("%d kg", Math.round(LoadCellSettings.getCurrentWeight() * 0.45359237)));
                                totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 公斤", Math.round(LoadCellSettings.getTotalWeight() * 0.45359237))
                                : String.format("%d kg", Math.round(LoadCellSettings.getTotalWeight() * 0.45359237)));
                            }
                            else{
                                singleWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 公斤", Math.round(LoadCellSettings.getCurrentWeight()))
                                : String.format("%d kg", Math.round(LoadCellSettings.getCurrentWeight())));
                                totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 公斤", Math.round(LoadCellSettings.getTotalWeight()))
                                : String.format("%d kg", Math.round(LoadCellSettings.getTotalWeight())));
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });

        // For zh_TW the title and item list are set again, replacing the English ones on the
        // builder; the listener logic is the same.
        if(LoadCellSettings.Labels.label.equals("zh_TW")){
            metricDialog.setTitle(R.string.select_units_zh)
                    .setSingleChoiceItems(R.array.units_zh, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case 0:
                                    // Metric
                                    metric = true;
                                    break;
                                case 1:
                                    // Imperial
                                    metric = false;
                                    break;
                            }
                        }
                    });
        }

        return metricDialog.create();
    }

    /**
     * Order matters here: appContext is set first for the static handlers, the locale label before
     * initViews reads it, and storeAddress before loadSavedAddresses so the saved set includes its
     * entry. The permission check comes last, after the wait dialog exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        // Check, make sure this device supports bluetooth LE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            // finish only schedules the close; the rest of onCreate still runs.
            finish();
        }

        // Keeps the Activity's Screen On
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager powerManager = (PowerManager) LoadCellActivity.this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running; onStart acquires it and onStop releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

        batteryMonitor = new AlertSoundPlayer(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        String country = Locale.getDefault().getCountry();
        // Builds language_country, for example zh_TW for Chinese with country TW or en_US
        // otherwise; every zh_TW check in the class compares against this value.
        LoadCellSettings.Labels.label = Locale.getDefault().getLanguage() + "_"+ country;

        // Load the UI for the activity and set the found toolbar to be the activity's toolbar
        setContentView(R.layout.activity_load_cell);
        Toolbar toolbar = findViewById(R.id.toolbar);
        bluetoothPrefs = getSharedPreferences("bluetooth_online", MODE_PRIVATE);
        inventoryPrefs = getSharedPreferences("inventory_info", MODE_PRIVATE);

        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        storeAddress();
        initViews();

        // Restore the saved device addresses and total weight
        LoadCellSettings.setAllowedAddresses(loadSavedAddresses());
        // Restores the total that onStop saved, or 0 when none is stored.
        LoadCellSettings.setTotalWeight(bluetoothPrefs.getFloat(LoadCellSettings.getTotalWeightKey(), 0));

        // Shared by every battery alert in handleResponse.
        dialogBuilder = new AlertDialog.Builder(this);
        lastAlertTime = System.currentTimeMillis();

        keySound = MediaPlayer.create(this, R.raw.key);
        // Prepare the button
        recordButton = findViewById(R.id.button);
        // Adds the current weight, in the reading unit, to the total and redraws the total in the
        // display unit. For example a 50 kg total shown as imperial is 50 × 2.20462262 = 110.23,
        // drawn as 110 lb.
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Add the current weight to the total weight
                LoadCellSettings.addToTotalWeight(LoadCellSettings.getCurrentWeight());
                keySound.start();

                if(LoadCellSettings.getUnit() == LoadCellSettings.WeightUnit.imperial){

                    if(LoadCellSettings.getReadingUnit() == LoadCellSettings.WeightUnit.kilogram.ordinal()){
                        totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                        ? String.format("%d 磅", Math.round(LoadCellSettings.getTotalWeight() * 2.20462262))
                                : String.format("%d lb", Math.round(LoadCellSettings.getTotalWeight() * 2.20462262)));
                    }
                    else{
                        totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 磅", Math.round(LoadCellSettings.getTotalWeight()))
                                : String.format("%d lb", Math.round(LoadCellSettings.getTotalWeight())));
                    }
                }
                else{

                    if(LoadCellSettings.getReadingUnit() == LoadCellSettings.WeightUnit.pound.ordinal()){
                        totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 公斤", Math.round(LoadCellSettings.getTotalWeight() * 0.45359237))
                                : String.format("%d kg", Math.round(LoadCellSettings.getTotalWeight() * 0.45359237)));
                    }
                    else{
                        totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                                ? String.format("%d 公斤", Math.round(LoadCellSettings.getTotalWeight()))
                                : String.format("%d kg", Math.round(LoadCellSettings.getTotalWeight())));
                    }
                }
            }
        });

        // Must exist before the watchdog's first tick, which runs only after a link-up.
        waitDialog = createWaitDialog();

        // [Permission] Check whether this app was granted the necessary permissions (Coarse Location)
        checkPermissions();
    }

    /**
     * standardLabel MINI picks the smaller menu; onPrepareOptionsMenu rebuilds the same menu each
     * time it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if(LoadCellSettings.standardLabel.equals("MINI")) {
            getMenuInflater().inflate(R.menu.menu_mini_lc, menu);
        }
        else{
            getMenuInflater().inflate(R.menu.menu_load_cell, menu);
        }
        optionsMenu = menu;
        updateMenuTitles();
        return true;

    }

    /**
     * Stops routing before closing the connection, then removes pending watchdog ticks so none
     * runs against the nulled waitDialog, and finally releases the three sound players.
     */
    @Override
    protected void onDestroy() {

        setListening(false);
        disconnect();
        waitDialog = null;
        watchdogHandler.removeCallbacksAndMessages(null);
        connectHandler = null;
        keySound.release();
        batteryMonitor.damageSound.release();
        batteryMonitor.notifySound.release();
        super.onDestroy();
    }

    /**
     * App switch, home and power keys are consumed here; back asks for confirmation before
     * finishing, and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_HOME:return true;
            case KeyEvent.KEYCODE_POWER: return true;

            case KeyEvent.KEYCODE_BACK:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(LoadCellSettings.Labels.label.equals("zh_TW")
                ? "確定離開工作？" : "Are you sure you want to exit the work?");
                alertDialog.setCancelable(false);

                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each calibration item sets the mode before its dialog opens, since calibrateHandler reads
     * the mode when the typed value arrives.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // A placeholder; the battery branch replaces it with a toast from makeText before showing.
        Toast toast = new Toast(this);
        int which = item.getItemId();

        if (which == R.id.action_settings) {
            Dialog dialog = createSettingsDialog();
            dialog.show();
            return true;
        } else if (which == R.id.zero_calibration) {

            zeroDialog = new ZeroDialog(this);
            zeroDialog.setHandler(zeroHandler);
            zeroDialog.show();
            return true;
        } else if (which == R.id.action_calibration) {

            LoadCellSettings.setMode(LoadCellSettings.CalibrationMode.calibrate);
            calibrationDialog = new CalibrationDialog(this);
            calibrationDialog.setResultHandler(calibrateHandler);
            calibrationDialog.show();
            return true;
        }
        else if(which == R.id.action_erase){

            // The total becomes 0, which needs no conversion, so only the unit label follows the
            // display unit.
            LoadCellSettings.setTotalWeight(0);

            if(LoadCellSettings.getUnit() == LoadCellSettings.WeightUnit.imperial){
                totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                ? String.format("%d 磅", Math.round(LoadCellSettings.getTotalWeight()))
                        : String.format("%d lb", Math.round(LoadCellSettings.getTotalWeight())));
            }
            else{
                totalWeightView.setText(LoadCellSettings.Labels.label.equals("zh_TW")
                ? String.format("%d 公斤", Math.round(LoadCellSettings.getTotalWeight()))
                        : String.format("%d kg", Math.round(LoadCellSettings.getTotalWeight())));
            }
            return true;
        }
        else if(which == R.id.activity_main_battery_menu_item) {

            // A missing or closed connection gives the reconnect message; otherwise the voltage
            // shown is the one handleResponse last stored.
            if (connection == null || connection.isClosed()) {
                toast =  Toast.makeText(this, LoadCellSettings.Labels.label.equals("zh_TW")
                ? "藍芽連線已中斷, \n 請重新連線": "Bluetooth connection is diabled, \n Please re-connect", Toast.LENGTH_LONG);
            }
            else {

                toast =  Toast.makeText(this,
                        LoadCellSettings.Labels.label.equals("zh_TW")
                                ? "電池電壓:"+LoadCellSettings.getBatteryVoltage()
                        : "Battery Voltage:"+LoadCellSettings.getBatteryVoltage(), Toast.LENGTH_SHORT);
            }
            // Placed at the top right, near the battery menu item.
            toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
            toast.show();
            return true;
        }
        else if(which == R.id.specification){
            LoadCellSettings.setMode(LoadCellSettings.CalibrationMode.specify);
            calibrationDialog = new CalibrationDialog(this);
            calibrationDialog.setResultHandler(calibrateHandler);
            calibrationDialog.show();
            return true;
        }
        else if(which == R.id.voltage){
            LoadCellSettings.setMode(LoadCellSettings.CalibrationMode.voltage);
            calibrationDialog = new CalibrationDialog(this);
            calibrationDialog.setResultHandler(calibrateHandler);
            calibrationDialog.show();
            return true;
        }
        else if (which == R.id.action_about) {
            AboutDialog about = new AboutDialog(this, (getString(R.string.app_name)+" "+getString(R.string.version)));
            about.show();
            return true;
        }
        else{
            return super.onOptionsItemSelected(item);
        }
    }

    // [Permission] Outcomes from either grant or deny permission dialog
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_COARSE_LOCATION:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Access obtained...
                } else {
                    Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_LONG).show();
                    finish();
                }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on every start, so the unit dialog returns after each restart, and its OK calls connect
     * again, which replaces the old connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        wakeLock.acquire();
        batteryMonitor.maximizeVolume();

        final AlertDialog unitDialog = createUnitDialog();
        unitDialog.show();

        // Buttons exist only after show, so the OK listener is replaced then; the replacement does
        // not dismiss by itself, which lets an empty choice keep the dialog open.
        unitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reading unit below zero is taken to mean no unit chosen yet, so the dialog stays
                // open with a prompt.
                if(LoadCellSettings.getReadingUnit() < 0){
                    // A message set after create() is not shown beside the list; the title is.
                    unitDialog.setTitle((LoadCellSettings.Labels.label.equals("zh_TW"))
                     ? "請選擇一個單位?" : "Please choice an item?");
                }
                else {
                    unitDialog.dismiss();
                    // The scan starts only once a unit has been chosen.
                    requestConnect();
                }
            }
        });
    }

    /**
     * Pairs with onStart: releases the wake lock, restores the volume and commits the total
     * synchronously.
     */
    @Override
    protected void onStop() {
        super.onStop();
        wakeLock.release();
        batteryMonitor.restoreVolume();
        // Saves the running total that onCreate restores.
        bluetoothPrefs.edit().putFloat(LoadCellSettings.getTotalWeightKey(), LoadCellSettings.getTotalWeight()).commit();
    }

    /**
     * Clears and inflates the menu each time it is prepared, then wires the battery item's action
     * view, whose clicks do not reach onOptionsItemSelected on their own.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.clear();
        if(LoadCellSettings.standardLabel.equals("MINI")) {
            getMenuInflater().inflate(R.menu.menu_mini_lc, menu);
        }
        else{
            getMenuInflater().inflate(R.menu.menu_load_cell, menu);
        }
        optionsMenu = menu;
        updateMenuTitles();

        final MenuItem item = menu.findItem(R.id.activity_main_battery_menu_item);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog showing the app name, version and vendor information.
     */
    public class AboutDialog extends Dialog {

        /**
         * Name and version line passed in by onOptionsItemSelected; onCreate appends the vendor
         * lines under it.
         */
        private String message;

        public AboutDialog(Context context, String message) {
            super(context);
            this.message = message;
        }

        /**
         * Builds the dialog's view when it is first shown; the Done button dismisses it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.aboutdialog);
            setTitle("About ...");

            TextView t = findViewById(R.id.abouttext);
            t.setText(message + "\nhttp://www.scalevendor.example" + "\n" + "Scale Vendor Copyright(c) Reserved");

            ImageView i = findViewById(R.id.image);
            i.setImageResource(R.drawable.icon2);

            // Done button
            Button done = findViewById(R.id.button_done);
            // setHeight and setWidth take sizes in pixels.
            done.setHeight(5);
            done.setWidth(10);
            done.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
    }
}
