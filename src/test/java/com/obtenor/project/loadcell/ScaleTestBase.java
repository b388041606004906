/*
 * Gives every test one way to start the app and act on it. launch prepares the phone, creates the
 * scale object and then builds the activity through its life cycle; connect and pickUnitAndConnect
 * go on to a live link. tap and menu turn a missing target into an AssertionError, and each action
 * ends by running pending work so the assertions see its results.
 */
package com.obtenor.project.loadcell;

import android.app.Dialog;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import scale.ScaleConsole;
import scale.ScaleStandIn;

/** Starts the app as Android does, with the scale stand-in, and drives it as a person would. */
abstract class ScaleTestBase {
    /**
     * Tests that destroy the activity themselves set this to null, so close does not destroy it
     * again.
     */
    ActivityController<LoadCellActivity> controller;
    LoadCellActivity activity;
    ScaleStandIn scale;

    void launch(String scaleName) throws Exception {
        ScaleConsole.prepareHost();
        scale = new ScaleStandIn(RuntimeEnvironment.getApplication(), scaleName);
        controller = Robolectric.buildActivity(LoadCellActivity.class).setup();
        activity = controller.get();
        ScaleConsole.idle();
    }

    /** Launches, then picks the unit and connects. */
    void connect(String unit) throws Exception {
        launch("UMS201");
        pickUnitAndConnect(unit);
    }

    /** On the launched app: picks the unit, connects to the scale and lets its first frames flow. */
    void pickUnitAndConnect(String unit) throws Exception {
        tap(unit);
        tap("OK");
        // Two seconds let the scan show the confirm dialog whose CONNECT follows, and three more
        // let weight frames arrive.
        waitSeconds(2);
        tap("CONNECT");
        waitSeconds(3);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    void tap(String name) throws Exception {
        if (!ScaleConsole.tap(activity, name)) {
            throw new AssertionError("nothing shown is called " + name);
        }
        ScaleConsole.idle();
    }

    void menu(String title) throws Exception {
        if (!ScaleConsole.menu(activity, title)) {
            throw new AssertionError("no menu item " + title);
        }
        ScaleConsole.idle();
    }

    void waitSeconds(double seconds) throws Exception {
        ScaleConsole.waitSeconds(seconds);
    }

    /** What the newest showing dialog shows, or "" without one. */
    String dialog() {
        // The loop returns on its first pass, and the first dialog is the newest.
        for (Dialog dialog : ScaleConsole.dialogs()) {
            return ScaleConsole.texts(dialog.getWindow().getDecorView());
        }
        return "";
    }

    String shown(int id) {
        return ScaleConsole.texts(activity.findViewById(id));
    }
}
